package com.quadefen.android.ui.servers

import com.quadefen.android.data.model.ServerConfig

/**
 * Maps an index to its item's content type; index must lie within items.
 */
private class ServersItemsContentTypeFn(
    private val contentType: (Any?) -> Any?,
    private val items: List<ServerConfig>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
