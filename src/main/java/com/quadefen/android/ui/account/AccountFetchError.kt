/*
 * Reasons an account fetch can fail: not found, or a network problem.
 */
package com.quadefen.android.ui.account

enum class AccountFetchError { NOT_FOUND, NETWORK }
