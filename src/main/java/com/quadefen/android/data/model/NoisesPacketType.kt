/*
 * Four noise packet formats: ARRAY, STR, BASE64 and HEX.
 */
package com.quadefen.android.data.model

enum class NoisesPacketType { ARRAY, STR, BASE64, HEX }
