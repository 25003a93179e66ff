/*
 * Holds one mission with its counts, its features and the objectives listed as unmapped; only
 * halted, baseline, mappingPath, the two error fields and blocker may be null.
 */
package dev.spawn.android.data.model

data class FeatureMission(
    val id: Long,
    val text: String,
    val state: String,
    val halted: String?,
    val baseline: String?,
    val mappingKind: String,
    val mappingPath: String?,
    val mappingError: String?,
    val backlogError: String?,
    val blocker: FeatureBlocker?,
    val shippedByDeploy: Boolean,
    val counts: FeatureCounts,
    val features: List<Feature>,
    val unmapped: List<FeatureObjective>
)
