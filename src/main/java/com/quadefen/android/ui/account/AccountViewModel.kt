/*
 * Builds the account screen's state by combining the repository's saved key, cached status and
 * self-issued trial flag with local loading and error flags into one StateFlow. On creation it
 * fetches once if a key is already stored. setKey saves a trimmed key and then fetches. refresh
 * turns the repository result into an error kind. Factory passes the repository and hwid to the
 * constructor.
 */
package com.quadefen.android.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quadefen.android.data.model.AccountStatus
import com.quadefen.android.data.network.AccountApi
import com.quadefen.android.data.repository.AccountRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AccountViewModel(
    private val repository: AccountRepository,
    private val hwid: String?,
) : ViewModel() {

    private val loading = MutableStateFlow(false)
    private val error = MutableStateFlow<AccountFetchError?>(null)

    /**
     * SharingStarted.Eagerly starts collecting right away in viewModelScope. Because combine emits
     * only after all five flows have emitted, uiState keeps the default AccountUiState() until
     * then.
     */
    val uiState: StateFlow<AccountUiState> = combine(
        repository.accountKeyFlow,
        repository.cachedStatusFlow,
        loading,
        error,
        repository.isSelfIssuedTrialKeyFlow,
    ) { key, status, isLoading, fetchError, selfIssued ->
        AccountUiState(
            key,
            status,
            isLoading,
            fetchError,
            selfIssued,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, AccountUiState())

    init {
        viewModelScope.launch {
            // Re-fetch on open if a key is already saved; otherwise stay on the
            // key prompt.
            if (repository.accountKeyFlow.first() != null) refresh()
        }
    }

    fun setKey(key: String) {
        val trimmed = key.trim()
        // A blank or whitespace-only key is ignored, and nothing is saved.
        if (trimmed.isEmpty()) return
        viewModelScope.launch {
            repository.setAccountKey(trimmed)
            refresh()
        }
    }

    fun refresh() {
        // While loading is true, further calls return at once, so repeated taps during a fetch
        // don't start extra requests.
        if (loading.value) return
        viewModelScope.launch {
            loading.value = true
            // Clears the previous error so the screen doesn't show a stale failure during a retry.
            error.value = null
            val result = repository.refresh(hwid)
            when (result) {
                // A null result and Success both leave error as null, so the screen shows no
                // error.
                null, is AccountApi.Result.Success -> Unit
                is AccountApi.Result.Failure -> error.value = AccountFetchError.NETWORK
                AccountApi.Result.KeyNotFound -> error.value = AccountFetchError.NOT_FOUND
            }
            loading.value = false
        }
    }

    fun clearKey() {
        viewModelScope.launch { repository.clearAccount() }
    }

    fun debugPreview(status: AccountStatus) {
        viewModelScope.launch { repository.debugOverrideStatus(status) }
    }

    class Factory(
        private val repository: AccountRepository,
        private val hwid: String?,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return AccountViewModel(repository, hwid) as T
        }
    }
}
