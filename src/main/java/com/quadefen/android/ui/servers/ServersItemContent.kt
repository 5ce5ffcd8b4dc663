package com.quadefen.android.ui.servers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.quadefen.android.data.model.ServerConfig

@Composable
private fun LazyItemScope.ServersItemContent(
    items: List<ServerConfig>,
    index: Int,
    onSelectServer: (String) -> Unit,
    state: State<ServersUiState>,
) {
    // index must lie within items.
    val p = items[index]
    ServerRow(
        title = p.remark,
        subtitle = listOfNotNull(
            serverSubtitle(p),
            pingText(state.value.pings, p.id),
        ).joinToString(" · "),
        selected = state.value.selectedServerId == p.id,
        onClick = { onSelectServer(p.id) },
    )
}
