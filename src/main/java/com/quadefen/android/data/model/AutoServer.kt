/*
 * Holds one compile-time constant server ID string, read as AutoServer.ID.
 */
package com.quadefen.android.data.model

object AutoServer {
    const val ID = "__auto__"
}
