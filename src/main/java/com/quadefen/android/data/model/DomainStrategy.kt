/*
 * Three domain strategy choices, and their declaration order fixes each ordinal.
 */
package com.quadefen.android.data.model

enum class DomainStrategy { AS_IS, IP_IF_NON_MATCH, IP_ON_DEMAND }
