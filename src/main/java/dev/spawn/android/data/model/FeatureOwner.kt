/*
 * Owner record in which state is required and task, agentId, sessionId, kind and sinceMs may each
 * be null.
 */
package dev.spawn.android.data.model

data class FeatureOwner(
    val task: Long?,
    val agentId: String?,
    val sessionId: String?,
    val kind: String?,
    val state: String,
    val sinceMs: Long?
)
