package dev.spawn.android.data.model

/** Totals of features per coverage flag. */
data class FeatureCounts(
    val features: Int,
    val planned: Int,
    val implemented: Int,
    val verified: Int,
    val live: Int,
    val blocked: Int,
    val unowned: Int,
    val complete: Int,
)
