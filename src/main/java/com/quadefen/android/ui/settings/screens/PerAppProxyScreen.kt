/*
 * Lists every installed app with a checkbox under tabs for the per-app proxy mode.
 * PerAppProxyScreen reads the settings as a State, loads and sorts the apps once, and picks the
 * highlighted tab from the stored mode. The rows come from AppListItemContent, which reads that
 * same State, so a checkbox shows the stored selection. A tap goes through
 * SettingsViewModel.update, and the box changes once the new set is stored. ItemKeyLambda and
 * ItemContentTypeLambda turn a list index into the key and content type that LazyColumn asks for.
 */
package com.quadefen.android.ui.settings.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quadefen.android.R
import com.quadefen.android.data.model.AppSettings
import com.quadefen.android.data.model.PerAppProxyMode
import com.quadefen.android.ui.common.BackArrowIcon
import com.quadefen.android.ui.settings.SettingsViewModel

/** The per-app proxy modes with their tab labels, in tab order. */
internal val MODES = listOf(
    PerAppProxyMode.OFF to "Все",
    PerAppProxyMode.SELECTED_ONLY to "Выбранные",
    PerAppProxyMode.BYPASS_SELECTED to "Кроме выбранных",
)

/**
 * Tabs for the per-app proxy mode over the installed apps; a checked app is stored in
 * perAppProxySelectedPackages, which establishTun applies on the next connect. The app list is
 * lazy, so this page has its own top bar instead of ScreenScaffold's scrolling column.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PerAppProxyScreen(viewModel: SettingsViewModel, onBack: () -> Unit) {
    // Kept as a State rather than a delegated value, so AppListItemContent can read settings.value
    // while each row composes and see the latest stored set.
    val settings = viewModel.settings.collectAsState()
    val context = LocalContext.current
    // Every app the package manager returns, sorted by label; read once while the page is shown.
    val apps = remember {
        val pm = context.packageManager
        // Sorted case-insensitively by AppLabelComparator, so a label "alarm" comes before "Zoom".
        pm.getInstalledApplications(0).map { AppEntry(it.packageName, it.loadLabel(pm).toString()) }.sortedWith(AppLabelComparator())
    }
    // The tab index follows the order of MODES: a stored SELECTED_ONLY highlights tab 1.
    val selectedTabIndex = MODES.indexOfFirst { it.first == settings.value.perAppProxyMode }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_per_app_proxy)) },
                navigationIcon = { IconButton(onClick = onBack, content = BackArrowIcon) },
            )
        },
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // The content classes are called directly: Compose does not compile a class that
            // implements a composable function type into one it can invoke through that type.
            TabRow(selectedTabIndex) { PerAppProxyTabsContent(selectedTabIndex, viewModel)() }
            // Built from the same apps list as the keys below, so index i names the same app in
            // all three lambdas.
            val itemContent = AppListItemContent(apps, settings, viewModel)
            LazyColumn {
                // Each row is keyed by its package name.
                items(apps.size, ItemKeyLambda({ it.packageName }, apps), ItemContentTypeLambda(NullContentType, apps)) { itemContent(this, it) }
            }
        }
    }
}

/**
 * One installed app: the package name stored in the settings and the label shown on screen.
 */
private data class AppEntry(val packageName: String, val label: String)

private class AppLabelComparator : java.util.Comparator<AppEntry> {
    /**
     * Both labels are lowercased first, so case does not decide the order.
     */
    override fun compare(a: AppEntry, b: AppEntry): Int =
        compareValues(a.label.lowercase(), b.label.lowercase())
}

private class ItemKeyLambda(
    private val key: (AppEntry) -> Any,
    private val items: List<AppEntry>,
) : (Int) -> Any {
    /**
     * Looks up the entry at index and applies key to it; index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

private class ItemContentTypeLambda(
    private val contentType: (AppEntry) -> Any?,
    private val items: List<AppEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Gives null for every item, so all rows share one content type.
 */
private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

private class AppListItemContent(
    private val items: List<AppEntry>,
    private val settings: State<AppSettings>,
    private val viewModel: SettingsViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Membership in the stored set decides the mark; the box does not flip locally before the
        // store answers.
        val isChecked = entry.packageName in settings.value.perAppProxySelectedPackages
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = isChecked,
                onCheckedChange = { checked ->
                    viewModel.update { s ->
                        val set = s.perAppProxySelectedPackages.toMutableSet()
                        // toMutableSet makes a new set, so the settings value being replaced is
                        // not changed. Adding a package already there, or removing one that is
                        // absent, leaves the set as it was.
                        if (checked) set.add(entry.packageName) else set.remove(entry.packageName)
                        s.copy(perAppProxySelectedPackages = set)
                    }
                },
            )
            // The label is plain text; only the checkbox takes taps.
            Text(entry.label, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
