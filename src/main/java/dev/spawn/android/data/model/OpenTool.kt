package dev.spawn.android.data.model

/**
 * A tool call that is still open, identified by its tool-use id and the
 * session sequence it was seen at.
 */
data class OpenTool(
    val executionId: String?,
    val toolUseId: String,
    val toolName: String,
    val sessionSeq: Long,
)
