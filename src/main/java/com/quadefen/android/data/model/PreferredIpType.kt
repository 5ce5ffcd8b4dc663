/*
 * Three preferred IP choices: IPV4, IPV6 or AUTO.
 */
package com.quadefen.android.data.model

enum class PreferredIpType { IPV4, IPV6, AUTO }
