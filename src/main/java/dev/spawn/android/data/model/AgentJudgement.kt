/*
 * Pairs a FleetState verdict and its judge name with optional confidence, reasons, attention
 * flags, screen tail and task.
 */
package dev.spawn.android.data.model

data class AgentJudgement(
    val state: FleetState,
    val confidence: Double?,
    val judge: String,
    val reason: String?,
    val ambiguity: String?,
    val needsHuman: Double?,
    val attention: Boolean?,
    val attentionReason: String?,
    val screenTail: String?,
    val task: String?,
)
