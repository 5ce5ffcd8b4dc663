package com.quadefen.android.ui.connection

private enum class ConnectionScreenSlot { Measure, Content }
