/*
 * Merges a mission's own status with optional feature progress, catalog record and briefing into
 * one view for the UI. Derived properties pick each value by fixed priority: halt reason from its
 * own field, then the feature mission, then the record; title from the briefing, then its own
 * title, then an id fallback; progress from features, then the briefing, then the record.
 */
package dev.spawn.android.ui.features

import dev.spawn.android.data.model.BriefingMission
import dev.spawn.android.data.model.FeatureMission
import dev.spawn.android.data.model.MissionRecord

/** 统一视图：合并任务状态与特性进度，两端均可缺省。 */
data class UnifiedMission(
    val id: Long,
    val title: String,
    val state: String,
    val halted: String?,
    val openTasks: Int,
    val lastGateReason: String?,
    val featureMission: FeatureMission?,
    val missionRecord: MissionRecord? = null,
    val brief: BriefingMission? = null,
) {
    val hasFeatures: Boolean get() = featureMission != null && featureMission.features.isNotEmpty()

    /**
     * The first non-null of four sources wins, so an explicit halted value hides any feature
     * blocker reason.
     */
    val effectiveHalted: String?
        get() = halted
            ?: featureMission?.halted
            ?: featureMission?.blocker?.reason
            ?: missionRecord?.halted

    val isHalted: Boolean get() = effectiveHalted != null

    /** The catalog's last update of the mission, 0 when unknown. */
    val updatedAtMs: Long get() = missionRecord?.updatedAtMs ?: 0L

    /** The newest update among the mission's tasks, 0 when none has one. */
    val lastSeenMs: Long get() = missionRecord?.tasks?.maxOfOrNull { it.updatedAtMs ?: 0L } ?: 0L

    val displayTitle: String get() =
        brief?.name?.takeIf { it.isNotBlank() }
            ?: title.ifBlank { "Mission #$id" }

    val progressPct: Int? get() = when {
        hasFeatures -> {
            val c = featureMission!!.counts
            // Live plus verified over total features: with 8 features, 2 live and 3 verified,
            // 500/8 = 62.5 truncates to 62. A zero count is raised to 1 so the division stays
            // defined.
            val total = c.features.coerceAtLeast(1)
            ((c.live + c.verified) * 100f / total).toInt().coerceIn(0, 100)
        }
        brief?.progressPct != null -> brief.progressPct
        else -> missionRecord?.taskProgressPct
    }

    val progressBadge: String get() {
        // 过长或空白的进度标签不作为徽标
        val label = brief?.progressLabel?.takeIf { it.isNotBlank() && it.length <= 16 }
        // Halted status outranks every other badge, including a briefing label.
        return when {
            isHalted -> "已暂停"
            label != null -> label
            hasFeatures -> "${featureMission!!.counts.live + featureMission.counts.verified}/${featureMission.counts.features} 已验"
            missionRecord != null && missionRecord.effectiveTotalTasksCount > 0 -> "${missionRecord.doneTasksCount}/${missionRecord.effectiveTotalTasksCount} 完成"
            openTasks > 0 -> "$openTasks 任务"
            state == "done" -> "已完成"
            else -> "活跃"
        }
    }
}
