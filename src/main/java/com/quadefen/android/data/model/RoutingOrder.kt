/*
 * Six constants, one for each possible ordering of BLOCK, PROXY and DIRECT.
 */
package com.quadefen.android.data.model

enum class RoutingOrder {
    BLOCK_PROXY_DIRECT,
    BLOCK_DIRECT_PROXY,
    PROXY_DIRECT_BLOCK,
    PROXY_BLOCK_DIRECT,
    DIRECT_PROXY_BLOCK,
    DIRECT_BLOCK_PROXY
}
