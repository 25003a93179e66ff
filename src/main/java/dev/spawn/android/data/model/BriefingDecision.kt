/*
 * Holds one briefing decision, with flags that match its severity text regardless of case, and an
 * action label with a default.
 */
package dev.spawn.android.data.model

data class BriefingDecision(
    val id: String,
    val severity: String,
    val tag: String,
    val title: String,
    val whyItMatters: String,
    val suggestedAction: String,
    val actionLabel: String = "",
    val prefillPrompt: String,
    val missionId: Long?,
) {
    /**
     * Severities other than high or medium leave both flags false.
     */
    val isHigh: Boolean
        get() = severity.equals("high", ignoreCase = true)

    val isMedium: Boolean
        get() = severity.equals("medium", ignoreCase = true)

    /**
     * A blank or whitespace-only label falls back to the fixed default text.
     */
    val displayActionLabel: String
        get() = actionLabel.trim().ifBlank { "去处理" }
}
