/*
 * One series sample: an epoch-millisecond timestamp paired with a numeric value.
 */
package dev.spawn.android.data.repository

data class TelemetryPoint(
    val timestampMs: Long,
    val value: Double,
)
