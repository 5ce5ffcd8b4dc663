package com.quadefen.android.ui.servers

import com.quadefen.android.data.model.ServerConfig

/**
 * Maps an index to its item's key; index must lie within items.
 */
private class ServersItemsKeyFn(
    private val key: (Any?) -> Any,
    private val items: List<ServerConfig>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
