package com.quadefen.android.ui.servers

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.quadefen.android.R

@Composable
private fun LazyItemScope.AutoFastestItem(
    viewModel: ServersViewModel,
    context: Context,
    state: State<ServersUiState>,
) {
    val title = stringResource(R.string.main_auto_fastest)
    // The subtitle is shown only while pings are being tested.
    val subtitle = if (state.value.testingPings) {
        stringResource(R.string.main_ping_testing)
    } else {
        null
    }
    // Auto counts as selected when no server id is set or the id is the "__auto__" sentinel.
    ServerRow(
        title = title,
        subtitle = subtitle,
        selected = state.value.selectedServerId == null ||
            state.value.selectedServerId == "__auto__",
        onClick = { viewModel.selectFastest(context) },
    )
}
