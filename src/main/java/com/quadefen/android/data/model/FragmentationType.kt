/*
 * Two fragmentation type choices: XRAY and ADVANCED.
 */
package com.quadefen.android.data.model

enum class FragmentationType { XRAY, ADVANCED }
