/*
 * Carries total and available memory in bytes plus an optional warning threshold.
 */
package dev.spawn.android.data.model

data class MemoryHealth(
    val totalBytes: Long,
    val availableBytes: Long,
    val warnBytes: Long?,
)
