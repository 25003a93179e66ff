/*
 * Maps briefing status wire strings to enum values that carry display labels.
 */
package dev.spawn.android.data.model

enum class BriefingOverallStatus(val wire: String, val label: String) {
    SMOOTH("smooth", "一切顺畅"),
    BUSY("busy", "全速推进"),
    NEEDS_ATTENTION("needs_attention", "需要拍板"),
    IDLE("idle", "待命");

    companion object {
        /**
         * Matching ignores case; null or unknown values fall back to BUSY.
         */
        fun fromWire(value: String?): BriefingOverallStatus =
            entries.firstOrNull { it.wire.equals(value, ignoreCase = true) } ?: BUSY
    }
}
