/*
 * Two DNS type choices, DOU and DOH.
 */
package com.quadefen.android.data.model

enum class DnsType { DOU, DOH }
