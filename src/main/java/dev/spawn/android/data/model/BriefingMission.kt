/*
 * Holds one briefing mission with its progress, status and optional blocker and next step, plus a
 * narrative built from its text fields.
 */
package dev.spawn.android.data.model

data class BriefingMission(
    val id: Long,
    val name: String,
    val narrative: String = "",
    val doing: String = "",
    val whyItMatters: String = "",
    val progressLabel: String,
    val progressPct: Int?,
    val status: String,
    val blocker: String?,
    val nextStep: String?,
) {
    /**
     * Uses the trimmed narrative when it is not blank; otherwise joins the trimmed non-blank doing
     * and whyItMatters with "。", so " A " and "B" give "A。B".
     */
    val displayNarrative: String
        get() = narrative.trim().takeIf { it.isNotBlank() }
            ?: listOf(doing, whyItMatters)
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .joinToString("。")
}
