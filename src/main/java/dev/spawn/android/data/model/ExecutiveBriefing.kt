package dev.spawn.android.data.model

// ── Domain model ──

/**
 * A position read of the fleet: status, headline and narrative, plus the
 * decisions, missions and recent outcomes behind it.
 */
data class ExecutiveBriefing(
    val schemaVersion: Int,
    val generatedAtMs: Long,
    val model: String,
    val overallStatus: BriefingOverallStatus,
    val headline: String,
    /** Separate "position/read" narrative. */
    val situationNarrative: String = "",
    /** What the operation is actively doing right now. */
    val doingNow: String = "",
    /** How the fleet is adding value. */
    val valueSummary: String = "",
    /** Mission-progress summary. */
    val progressSummary: String = "",
    val decisions: List<BriefingDecision>,
    val missions: List<BriefingMission>,
    val recentOutcomes: List<BriefingOutcome>,
    val infraBrief: String,
) {
    /**
     * The one narrative field the UI should display: the trimmed `situationNarrative` when it is
     * not blank, otherwise the non-blank doing/value/progress parts joined with spaces.
     */
    val displayNarrative: String
        get() = situationNarrative.trim().takeIf { it.isNotBlank() }
            ?: listOf(doingNow, valueSummary, progressSummary)
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .joinToString(" ")
}
