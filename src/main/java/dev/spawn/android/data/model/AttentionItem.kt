/*
 * Entry for an agent in a pending list; sessionId, why and sinceMs may be null.
 */
package dev.spawn.android.data.model

data class AttentionItem(
    val agentId: String,
    val sessionId: String?,
    val label: String,
    val line: String,
    val why: String?,
    val sinceMs: Long?
)
