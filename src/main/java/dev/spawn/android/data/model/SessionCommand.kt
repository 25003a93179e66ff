package dev.spawn.android.data.model

/**
 * A single command queued against a session, plus its outcome once known.
 */
data class SessionCommand(
    val commandId: Long,
    val action: String,
    val principal: String?,
    val state: String,
    val succeeded: Boolean?,
    val text: String?,
    val error: String?,
    val createdAtMs: Long?,
    val finishedAtMs: Long?,
    val message: CommandMessage?,
)
