package com.quadefen.android.ui.settings.screens

class ItemKeyLambda(
    private val key: (AppEntry) -> Any,
    private val items: List<AppEntry>,
) : (Int) -> Any {
    /**
     * Looks up the entry's key by list index. The index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
