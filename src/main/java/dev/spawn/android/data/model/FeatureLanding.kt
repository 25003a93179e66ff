package dev.spawn.android.data.model

/**
 * An objective evidence fact on this feature, of the given [kind]. [task] carries the numeric
 * task id, or null when there is none.
 */
data class FeatureLanding(
    val objective: Int?,
    val task: Long?,
    val kind: String,
    val atMs: Long?,
    val commit: String?,
)
