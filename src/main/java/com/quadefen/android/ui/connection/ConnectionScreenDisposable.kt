/*
 * Unregisters a lifecycle observer from its owner when the disposable effect that returned this
 * result is disposed.
 */
package com.quadefen.android.ui.connection

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ConnectionScreenDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Observers added elsewhere stay registered.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
