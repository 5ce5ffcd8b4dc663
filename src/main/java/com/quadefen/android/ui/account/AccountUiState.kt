/*
 * Immutable snapshot of account screen state: optional key and status, loading flag, fetch error
 * and trial-key flag.
 */
package com.quadefen.android.ui.account

import com.quadefen.android.data.model.AccountStatus

data class AccountUiState(
    val key: String? = null,
    val status: AccountStatus? = null,
    val loading: Boolean = false,
    val error: AccountFetchError? = null,
    val isSelfIssuedTrialKey: Boolean = false,
)
