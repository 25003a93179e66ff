package dev.spawn.android.data.model

/** A deploy record: event id, time, outcome, head commit, who ran it and why. */
data class FeatureDeploy(
    val event: Long?,
    val atMs: Long?,
    val ok: Boolean,
    val head: String?,
    val by: String?,
    val reason: String?,
)
