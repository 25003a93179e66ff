/*
 * Merges mission rows from the feature map, digest, mission catalog and briefing into one id-keyed
 * list of UnifiedMission, then sorts it for display. Each source is indexed by id, the union of
 * ids decides which rows exist, and each field is taken from the first source that has it.
 * defaultSelectedMissionId expects this sorted list.
 */
package dev.spawn.android.ui.features

import dev.spawn.android.data.model.BriefingMission
import dev.spawn.android.data.model.DigestMissionRef
import dev.spawn.android.data.model.DigestSnapshot
import dev.spawn.android.data.model.ExecutiveBriefing
import dev.spawn.android.data.model.FeatureMap
import dev.spawn.android.data.model.FeatureMission
import dev.spawn.android.data.model.MissionRecord

/** Merge feature-map, digest, catalog and briefing mission rows (id-keyed). */
fun buildUnifiedMissions(
    featureMap: FeatureMap?,
    digest: DigestSnapshot?,
    missionCatalog: List<MissionRecord> = emptyList(),
    briefing: ExecutiveBriefing? = null,
): List<UnifiedMission> {
    // associateBy keeps the last row when a source repeats an id.
    val fmMissions: Map<Long, FeatureMission> = featureMap?.missions?.associateBy { it.id }.orEmpty()
    val digestRefs: Map<Long, DigestMissionRef> = digest?.missions?.associateBy { it.id }.orEmpty()
    val catalog: Map<Long, MissionRecord> = missionCatalog.associateBy { it.id }
    val briefMissions: Map<Long, BriefingMission> =
        briefing?.missions?.associateBy { it.id }.orEmpty()

    val ids =
        buildSet {
            addAll(fmMissions.keys)
            addAll(digestRefs.keys)
            addAll(briefMissions.keys)
            // Catalog missions count only while they are still open.
            for (m in missionCatalog) {
                // A dropped or done catalog mission still fills fields when another source
                // supplies its id, because the catalog map keeps every record.
                if (m.state != "dropped" && m.state != "done") add(m.id)
            }
        }

    return ids
        .map { id ->
            val fm = fmMissions[id]
            val dg = digestRefs[id]
            val mr = catalog[id]
            val bm = briefMissions[id]
            // A blank digest title falls through, so a digest title of "  " with feature-map text
            // "Login" gives "Login". Catalog text is trimmed but not checked for blank.
            UnifiedMission(
                id = id,
                title =
                    dg?.title?.trim()?.takeIf { it.isNotBlank() }
                        ?: fm?.text?.trim()?.takeIf { it.isNotBlank() }
                        ?: mr?.text?.trim()
                        ?: "",
                state = fm?.state ?: dg?.state ?: mr?.state ?: "active",
                halted = fm?.halted ?: dg?.halted ?: mr?.halted,
                openTasks = dg?.openTasks ?: mr?.activeTasksCount ?: 0,
                lastGateReason = dg?.lastGateReason,
                featureMission = fm,
                missionRecord = mr,
                brief = bm,
            )
        }
        .sortedWith(
            compareBy<UnifiedMission> {
                // Lower rank sorts first, and ties go to the higher id, so rank-3 missions 5 and 9
                // come out as 9 then 5.
                when {
                    it.isHalted -> 0
                    it.hasFeatures -> 1
                    it.openTasks > 0 -> 2
                    // Unfinished missions with catalog tasks rank with those having open tasks.
                    it.missionRecord?.tasks?.isNotEmpty() == true && it.state != "done" -> 2
                    it.state != "done" -> 3
                    else -> 4
                }
            }.thenByDescending { it.id },
        )
}

/**
 * Returns null for an empty list.
 */
fun defaultSelectedMissionId(missions: List<UnifiedMission>): Long? =
    missions.firstOrNull { it.hasFeatures }?.id ?: missions.firstOrNull()?.id
