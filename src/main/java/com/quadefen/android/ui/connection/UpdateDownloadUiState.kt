/*
 * Models the in-app update download as a closed set of states, so a when over it must handle each
 * one.
 */
package com.quadefen.android.ui.connection

import com.quadefen.android.data.network.DownloadStallPolicy
import java.io.File

/** State of the in-app update download. */
sealed class UpdateDownloadUiState {

    data object Idle : UpdateDownloadUiState()

    /**
     * progress stays null until a display value is supplied.
     */
    data class Downloading(val progress: DownloadStallPolicy.ProgressDisplay? = null) : UpdateDownloadUiState()

    /** Download stream stalled. */
    data object Stalled : UpdateDownloadUiState()

    data class ReadyToInstall(val file: File) : UpdateDownloadUiState()

    data object Failed : UpdateDownloadUiState()
}
