/*
 * Two fragmentation packet choices: TLSHELLO and RANGE_1_3.
 */
package com.quadefen.android.data.model

enum class FragmentationPacket { TLSHELLO, RANGE_1_3 }
