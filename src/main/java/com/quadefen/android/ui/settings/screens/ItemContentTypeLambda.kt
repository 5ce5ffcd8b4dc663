package com.quadefen.android.ui.settings.screens

class ItemContentTypeLambda(
    private val contentType: (AppEntry) -> Any?,
    private val items: List<AppEntry>,
) : (Int) -> Any? {
    /**
     * Looks up the entry's content type by list index. The result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
