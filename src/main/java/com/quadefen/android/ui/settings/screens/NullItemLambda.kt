package com.quadefen.android.ui.settings.screens

object NullItemLambda : (Any?) -> Nothing? {
    /**
     * Returns null for any argument.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
