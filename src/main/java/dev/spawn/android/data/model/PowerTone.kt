package dev.spawn.android.data.model

/** Battery drain tone. */
enum class PowerTone { OK, DRAINING, LOW }
