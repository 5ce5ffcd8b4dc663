/*
 * Three server list sort modes: NONE, PING and ALPHABETICAL.
 */
package com.quadefen.android.data.model

enum class ServerSortMode { NONE, PING, ALPHABETICAL }
