/*
 * Holds one execution record of a session, where every field except executionId and engine may be
 * absent.
 */
package dev.spawn.android.data.model

data class SessionExecution(
    val executionId: String,
    val engine: String,
    val startedAtMs: Long?,
    val endedAtMs: Long?,
    val cause: String?,
    val exitCode: Int?,
    val durationMs: Long?,
    val restartOf: String?,
)
