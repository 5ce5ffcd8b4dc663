package com.quadefen.android.ui.settings.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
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
    Library("Xray-core (libXray)", "MPL-2.0"),
)

@Composable
fun ThirdPartyLibrariesScreen(onBack: () -> Unit) {
    ScreenScaffold(stringResource(R.string.settings_third_party), onBack) {
        LIBRARIES.forEach { InfoRow(it.name, it.license) }
    }
}
