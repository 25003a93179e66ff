/*
 * Carries a connection test's outcome, pairing its success and timing with the write probe's
 * state.
 */
package dev.spawn.android.data.network

import dev.spawn.android.data.model.WriteProbeState

data class ConnectionTestResult(
    val ok: Boolean,
    val latencyMs: Long?,
    val agentCount: Int,
    val writeProbe: WriteProbeState,
    val error: String?,
)
