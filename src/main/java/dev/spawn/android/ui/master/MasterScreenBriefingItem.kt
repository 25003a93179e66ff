/*
 * Returns the body of one LazyColumn item rather than drawing anything itself. When the item is
 * composed, it unwraps each UiResource into plain data, using an empty list for missing lists and
 * null for missing objects. It reads the three MutableState flags and turns them into plain
 * booleans. It also builds stable toggle callbacks, then hands everything to MorningBriefHero. The
 * caller owns the MutableState holders, so a toggle made here changes state shared with the rest
 * of the screen.
 */
package dev.spawn.android.ui.master

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.spawn.android.data.model.BriefingDecision
import dev.spawn.android.data.model.BriefingOutcome
import dev.spawn.android.data.model.DigestSnapshot
import dev.spawn.android.data.model.ExecutiveBriefing
import dev.spawn.android.data.model.FleetAgent
import dev.spawn.android.data.model.FleetBoard
import dev.spawn.android.data.model.MissionRecord
import dev.spawn.android.data.model.NodeRow
import dev.spawn.android.data.repository.UiResource

/**
 * LazyColumn item that shows the morning brief hero with the fleet, digest, decisions and missions.
 */
internal fun MasterScreenBriefingItem(
    agent: FleetAgent?,
    fleet: UiResource<FleetBoard>,
    nodes: UiResource<List<NodeRow>>,
    liveSubAgents: List<FleetAgent>,
    digest: UiResource<DigestSnapshot>,
    brief: ExecutiveBriefing?,
    missionCatalog: UiResource<List<MissionRecord>>,
    briefDecisions: List<BriefingDecision>,
    ownerActions: List<OwnerActionItem>,
    recentOutcomes: List<BriefingOutcome>,
    hasDecisions: Boolean,
    digestExpanded: MutableState<Boolean>,
    viewMode: MutableState<MasterViewMode>,
    decisionsExpanded: MutableState<Boolean>,
    onOpenNodesTab: () -> Unit,
    onOpenFeaturesTab: () -> Unit,
    onOpenMission: (Long) -> Unit,
    onAskMaster: (String) -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier
            .padding(bottom = 18.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Health is null whenever the fleet has no data yet; the fleet's error is passed on its
        // own, further down.
        val health = fleet.data?.health
        // A missing node list becomes an empty list, so the hero never receives null rows.
        val nodeRows = nodes.data ?: emptyList()
        val digestSnapshot = digest.data
        val missionRows = missionCatalog.data ?: emptyList()
        // Reading .value here, during composition, makes this item recompose whenever the caller's
        // state changes.
        val isDigestExpanded = digestExpanded.value
        val isDecisionsExpanded = decisionsExpanded.value
        // Any mode other than PANE, such as TIMELINE, counts as not pane.
        val isPaneViewMode = viewMode.value == MasterViewMode.PANE

        // Keyed on the state holder, so the same lambda is reused across recompositions until a
        // different holder is passed in; it reads the value at click time, so it always flips the
        // current value.
        val onToggleDigest = remember(digestExpanded) {
            { digestExpanded.value = !digestExpanded.value }
        }
        val onToggleView = remember(viewMode) {
            {
                // Only TIMELINE moves to PANE; PANE, and any other mode, moves to TIMELINE.
                viewMode.value =
                    if (viewMode.value == MasterViewMode.TIMELINE) MasterViewMode.PANE else MasterViewMode.TIMELINE
            }
        }
        // Uses the same pattern as the digest toggle, keyed on its own state holder.
        val onToggleDecisions = remember(decisionsExpanded) {
            { decisionsExpanded.value = !decisionsExpanded.value }
        }

        // Arguments are positional, so their order must match MorningBriefHero's parameters; note
        // that hasDecisions is passed negated. A decision's prompt goes to onAskMaster by name.
        MorningBriefHero(
            agent,
            health,
            nodeRows,
            liveSubAgents,
            digestSnapshot,
            brief,
            missionRows,
            briefDecisions,
            ownerActions,
            recentOutcomes,
            !hasDecisions,
            isDigestExpanded,
            isDecisionsExpanded,
            isPaneViewMode,
            onToggleDigest,
            onToggleView,
            onToggleDecisions,
            onOpenNodesTab,
            onOpenFeaturesTab,
            onOpenMission,
            fleet.error,
            onAskMaster = onAskMaster,
        )
    }
}
