package dev.spawn.android.data.model

/** One objective verification. */
data class FeatureVerification(
    val objective: Int?,
    val result: String,
    val by: String?,
    val how: String?,
    val atMs: Long?,
)
