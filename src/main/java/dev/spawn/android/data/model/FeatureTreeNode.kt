package dev.spawn.android.data.model

/** A feature plus its children, with counts for its branch. */
data class FeatureTreeNode(
    val id: String,
    val title: String,
    val feature: Feature?,
    val children: List<FeatureTreeNode>,
    val depth: Int,
    val branchCounts: FeatureCounts,
)
