/*
 * Six log level choices, running from AUTO and DEBUG through NONE.
 */
package com.quadefen.android.data.model

enum class CoreLogLevel { AUTO, DEBUG, INFO, WARNING, ERROR, NONE }
