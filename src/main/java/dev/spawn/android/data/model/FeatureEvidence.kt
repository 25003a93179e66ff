package dev.spawn.android.data.model

/** Objective evidence backing a feature's status. */
data class FeatureEvidence(
    val tasksTotal: Int,
    val tasks: List<FeatureTask>,
    val landings: List<FeatureLanding>,
    val verifications: List<FeatureVerification>,
    val deploy: FeatureDeploy?,
    val lastDeploy: FeatureDeploy?,
    val newestLandingAtMs: Long?,
)
