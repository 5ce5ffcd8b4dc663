package com.quadefen.android.vpn

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Runs [block] on [executor] and gives up after [timeoutMs] milliseconds.
 *
 * On timeout this throws [IllegalStateException]; the underlying call is NOT
 * cancelled and keeps running on a worker thread in the background until it
 * returns on its own.
 */
fun <T> callWithHardTimeout(
    executor: ExecutorService,
    timeoutMs: Long,
    block: () -> T,
): T {
    val future = executor.submit(Callable { block() })
    return try {
        // The timeout also counts time spent queued on a busy executor. ExecutionException and
        // InterruptedException pass through unwrapped.
        future.get(timeoutMs, TimeUnit.MILLISECONDS)
    } catch (e: TimeoutException) {
        throw IllegalStateException(
            "call did not return within ${timeoutMs}ms -- it is still running in the background",
            e,
        )
    }
}
