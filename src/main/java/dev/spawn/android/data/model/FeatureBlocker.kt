package dev.spawn.android.data.model

/** Blocker recorded against a feature. */
data class FeatureBlocker(
    val kind: String,
    val reason: String?,
    val event: Long?,
    val atMs: Long?,
    val task: Long?,
    val agentId: String?,
    val sessionId: String?,
    val scenario: String?,
)
