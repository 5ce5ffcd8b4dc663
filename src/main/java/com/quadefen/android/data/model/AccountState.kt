/*
 * Lists the states an account can be in, used by AccountStatus.
 */
package com.quadefen.android.data.model

enum class AccountState {
    TRIAL,
    ACTIVE,
    GRACE,
    LAPSED,
    TELEGRAM_REQUIRED
}
