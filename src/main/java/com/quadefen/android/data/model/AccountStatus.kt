/*
 * Serializable snapshot of an account: its state, optional period, grace and ad-phase times,
 * device counts and flags.
 */
package com.quadefen.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AccountStatus(
    val state: AccountState,
    val periodEndsAt: Long? = null,
    val graceUntil: Long? = null,
    val devicesUsed: Int = 0,
    val devicesLimit: Int = 0,
    val adsRequired: Boolean = false,
    val adsPhaseEndsAt: Long? = null,
    val telegramLinked: Boolean = false,
) {
    /**
     * True only for TRIAL and ACTIVE; GRACE, LAPSED and TELEGRAM_REQUIRED give false.
     */
    val isPremiumEquivalent: Boolean
        get() = state == AccountState.TRIAL || state == AccountState.ACTIVE
}
