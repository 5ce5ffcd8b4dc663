package com.quadefen.android.ui.settings.screens

class AppLabelComparator : java.util.Comparator<AppEntry> {
    /**
     * Both labels are lowercased, so "b" and "B" compare as equal.
     */
    override fun compare(a: AppEntry, b: AppEntry): Int =
        compareValues(a.label.lowercase(), b.label.lowercase())
}
