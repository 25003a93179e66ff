package dev.spawn.android.data.model

/**
 * A detected inconsistency. [kind] identifies the gap type; [objectives] carries the objective
 * ordinals it concerns.
 */
data class FeatureGap(
    val kind: String,
    val objectives: List<Int>,
    val detail: String?,
)
