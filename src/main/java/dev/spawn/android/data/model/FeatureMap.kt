package dev.spawn.android.data.model

/**
 * Missions with deploy records; defaultMissionId returns null only when missions is empty.
 */
data class FeatureMap(
    val generatedAtMs: Long,
    val deploy: FeatureDeploy?,
    val liveAnchor: FeatureDeploy?,
    val missions: List<FeatureMission>,
) {
    /** The mission the screen should show by default: first with features, else first at all. */
    fun defaultMissionId(): Long? =
        (missions.firstOrNull { it.features.isNotEmpty() } ?: missions.firstOrNull())?.id
}
