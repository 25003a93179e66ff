/*
 * Holds one recent outcome built by BriefingNormalizer; missionId may be null.
 */
package dev.spawn.android.data.model

data class BriefingOutcome(
    val title: String,
    val impact: String,
    val missionId: Long?,
    val atLabel: String,
)
