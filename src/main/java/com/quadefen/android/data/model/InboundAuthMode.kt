/*
 * Four inbound auth mode choices, running from AUTO to DISABLE.
 */
package com.quadefen.android.data.model

enum class InboundAuthMode { AUTO, MANUAL, FROM_JSON, DISABLE }
