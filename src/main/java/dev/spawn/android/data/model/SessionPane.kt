package dev.spawn.android.data.model

/**
 * A point-in-time capture of a session's terminal pane.
 */
data class SessionPane(
    val capturedAtMs: Long?,
    val live: Boolean,
    val terminal: String?,
    val text: String,
)
