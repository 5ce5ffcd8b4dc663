package com.quadefen.android.ui.servers

/**
 * Returns null for every item, so all rows share one content type.
 */
private val ServersItemsDefaultContentType: (Any?) -> Any? = { null }
