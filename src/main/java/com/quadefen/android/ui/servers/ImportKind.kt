/*
 * Defines five fixed import kinds; each constant's ordinal follows this declaration order.
 */
package com.quadefen.android.ui.servers

enum class ImportKind {
    SUBSCRIPTION,
    CLIPBOARD,
    QR,
    MANUAL,
    JSON,
}
