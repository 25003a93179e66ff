package dev.spawn.android.data.model

/** A task on a feature. */
data class FeatureTask(
    val id: Long?,
    val state: String,
    val kind: String?,
    val agentId: String?,
    val sessionId: String?,
    val objective: Int?,
    val revisions: Int,
    /** Time of the last update, in milliseconds. */
    val updatedAtMs: Long?,
    val reviewAccepted: Boolean,
    val reviewSentBack: Boolean,
    val reviewNote: String?,
    /** The last gate on this task, if any. */
    val lastGate: FeatureGate?,
)
