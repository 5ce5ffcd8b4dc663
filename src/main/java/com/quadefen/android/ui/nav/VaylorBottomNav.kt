/*
 * Draws a four-tab bottom navigation bar, marks the tab whose route equals currentRoute as
 * selected, and navigates when any other tab is tapped. Tab switches pop the back stack to
 * "connection" and save its state, avoid duplicate top destinations, and restore the target tab's
 * saved state. Each label is drawn with the font scale replaced by NavLabelPolicy.cappedFontScale,
 * in a fixed 11sp, on one line.
 */
package com.quadefen.android.ui.nav

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.VpnLock
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import com.quadefen.android.R
import com.quadefen.android.ui.theme.VaylorColors

/**
 * List order sets the tabs' left-to-right order.
 */
private val TABS = listOf(
    BottomTab("connection", Icons.Filled.Public, R.string.nav_connection),
    BottomTab("servers", Icons.Filled.VpnLock, R.string.nav_servers),
    BottomTab("protection", Icons.Filled.Shield, R.string.nav_protection),
    BottomTab("settings", Icons.Filled.Settings, R.string.nav_settings),
)

@Composable
fun VaylorBottomNav(currentRoute: String?, navController: NavHostController) {
    NavigationBar(
        containerColor = VaylorColors.background,
        contentColor = VaylorColors.textPrimary,
    ) {
        TABS.forEach { tab ->
            val selected = currentRoute == tab.route
            NavigationBarItem(
                selected = selected,
                onClick = {
                    if (!selected) {
                        // Tapping the selected tab does nothing, because this call is skipped.
                        navController.navigate(tab.route) {
                            // Pops every entry above "connection" so switching tabs does not stack
                            // destinations, and saves the popped state so restoreState can bring
                            // it back.
                            popUpTo("connection") { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    }
                },
                icon = { Icon(tab.icon, contentDescription = null) },
                label = { NavLabel(stringResource(tab.labelRes)) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = VaylorColors.accentPink,
                    selectedTextColor = VaylorColors.accentPink,
                    indicatorColor = VaylorColors.cardBackground,
                    unselectedIconColor = VaylorColors.navInactive,
                    unselectedTextColor = VaylorColors.navInactive,
                )
            )
        }
    }
}

/** Bottom-nav label with a capped font scale, single line, clipped without ellipsis. */
@Composable
private fun NavLabel(text: String) {
    val base = LocalDensity.current
    // Only fontScale changes; density is copied, so dp sizes stay the same while 11.sp is
    // multiplied by the capped scale.
    val capped = Density(
        density = base.density,
        fontScale = NavLabelPolicy.cappedFontScale(base.fontScale)
    )
    // The override covers only this Text, so the rest of the bar keeps the system font scale.
    CompositionLocalProvider(LocalDensity provides capped) {
        Text(
            text = text,
            fontSize = 11.sp,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Clip,
        )
    }
}
