package dev.spawn.android.data.model

/**
 * One feature with its coverage flags, objectives, sources, ownership,
 * blocker, gaps and evidence.
 *
 * `blocked` is the feature's open blocker, or null when there is none.
 */
data class Feature(
    val id: String,
    val title: String,
    val summary: String?,
    val parent: String?,
    val kind: String,
    val tags: List<String>,
    val files: List<String>,
    val relations: List<FeatureRelation>,
    val state: FeatureState,
    val planned: Boolean,
    val implemented: Boolean,
    val verified: Boolean,
    val live: Boolean,
    val complete: Boolean,
    val objectives: List<Int>,
    /** Full objective rows. */
    val objectiveRows: List<FeatureObjective>,
    val sources: List<FeatureSource>,
    val owner: FeatureOwner?,
    val lastOwner: FeatureOwner?,
    val unowned: Boolean,
    val blocked: FeatureBlocker?,
    val gaps: List<FeatureGap>,
    val evidence: FeatureEvidence,
) {
    /** Live but not verified yet. */
    val isLiveUnverified: Boolean get() = live && !verified
}
