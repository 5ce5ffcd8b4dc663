/*
 * A fixed page that lists each Library in order as its name over its license, inside
 * ScreenScaffold. The names and licenses are literals, and the page takes only the back callback.
 */
package com.quadefen.android.ui.settings.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quadefen.android.R
import com.quadefen.android.ui.common.ScreenScaffold

/** The libraries the app ships with, as its build lists them. */
private val LIBRARIES = listOf(
    Library("Kotlin Standard Library", "Apache-2.0"),
    Library("kotlinx.coroutines", "Apache-2.0"),
    Library("kotlinx.serialization", "Apache-2.0"),
    Library("Jetpack Compose, Material 3, Material Icons", "Apache-2.0"),
    Library("AndroidX Activity, Core, Lifecycle, Navigation", "Apache-2.0"),
    Library("AndroidX DataStore, WorkManager, Room, Startup", "Apache-2.0"),
    Library("OkHttp", "Apache-2.0"),
    Library("Okio", "Apache-2.0"),
    Library("ZXing", "Apache-2.0"),
)

@Composable
fun ThirdPartyLibrariesScreen(onBack: () -> Unit) {
    // The content goes into ScreenScaffold's scrolling column.
    ScreenScaffold(stringResource(R.string.settings_third_party), onBack) {
        // A plain forEach composes every entry at once, which is fine for this short list.
        LIBRARIES.forEach { library ->
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                // The name uses the larger title style.
                Text(library.name, style = MaterialTheme.typography.titleMedium)
                // The license uses the small, muted style.
                Text(library.license, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
