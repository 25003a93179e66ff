package dev.spawn.android.data.model

/** The feature-level QA gate verdict, with its reason and time. */
data class FeatureGate(
    val verdict: String,
    val reason: String?,
    val atMs: Long?,
)
