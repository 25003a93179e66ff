/*
 * Lays out the overview as either two side-by-side panes or a tabbed phone view, chosen by the
 * wide flag, and passes the same loaded resources, refresh state and callbacks to FeatureMapScreen
 * and NodesScreen in both layouts. The caller owns the selected section: tapping a tab only calls
 * onSelectSection, and the view changes only when a new section value comes back in. The section,
 * onSelectSection, alertCount and hasCritical parameters are used only in the narrow layout.
 * Omitted briefing, mission and alert resources default to an empty UiResource().
 */
package dev.spawn.android.ui.overview

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dev.spawn.android.data.model.DigestSnapshot
import dev.spawn.android.data.model.ExecutiveBriefing
import dev.spawn.android.data.model.FeatureMap
import dev.spawn.android.data.model.FleetBoard
import dev.spawn.android.data.model.MissionRecord
import dev.spawn.android.data.model.NodeRow
import dev.spawn.android.data.model.OpenAlertRow
import dev.spawn.android.data.repository.TelemetryHistory
import dev.spawn.android.data.repository.UiResource
import dev.spawn.android.ui.features.FeatureMapScreen
import dev.spawn.android.ui.nodes.NodesScreen
import dev.spawn.android.ui.theme.SpawnRadius
import dev.spawn.android.ui.theme.SpawnThemeTokens

@Composable
fun OverviewScreen(
    wide: Boolean,
    section: OverviewSection,
    onSelectSection: (OverviewSection) -> Unit,
    alertCount: Int,
    hasCritical: Boolean,
    featuresRes: UiResource<FeatureMap>,
    fleet: UiResource<FleetBoard>,
    nodes: UiResource<List<NodeRow>>,
    digest: UiResource<DigestSnapshot>,
    telemetryHistory: TelemetryHistory,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    onInspectSubAgent: (agentId: String) -> Unit,
    modifier: Modifier = Modifier,
    briefingRes: UiResource<ExecutiveBriefing> = UiResource(),
    missionsRes: UiResource<List<MissionRecord>> = UiResource(),
    alertsRes: UiResource<List<OpenAlertRow>> = UiResource(),
    selectedId: Long? = null,
    onDismiss: () -> Unit = {},
    onPrefillMaster: (String) -> Unit = {},
) {
    // The theme colours are read once here and reused for tab text, the alert dot, the underline
    // and the divider.
    val colors = SpawnThemeTokens.colors
    // Only the narrow branch reads section, so in the wide layout both screens show at once,
    // whichever tab was last chosen.
    if (wide) {
        // Two columns side by side.
        Row(
            modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The weights 0.52 and 0.48 sum to 1 and split the width left after padding and
            // spacing. For example, 1000dp minus 32dp of padding and 16dp of gap leaves 952dp,
            // giving about 495dp here and 457dp to the nodes pane.
            FeatureMapScreen(
                featuresRes = featuresRes,
                refreshing = refreshing,
                onRefresh = onRefresh,
                onInspectSubAgent = onInspectSubAgent,
                modifier = Modifier.weight(0.52f).fillMaxHeight(),
                digestRes = digest,
                briefingRes = briefingRes,
                missionsRes = missionsRes,
                initialMissionId = selectedId,
                onMissionSelectionConsumed = onDismiss,
                onPrefillMaster = onPrefillMaster,
            )
            // The nodes pane gets the same refresh flag and callback as the features pane, so one
            // refresh action drives both.
            NodesScreen(
                fleet = fleet,
                nodes = nodes,
                digest = digest,
                telemetryHistory = telemetryHistory,
                isRefreshing = refreshing,
                onRefresh = onRefresh,
                modifier = Modifier.weight(0.48f).fillMaxHeight(),
                briefing = briefingRes,
                openAlerts = alertsRes,
            )
        }
    } else {
        // Phone: Features | Nodes as tabs at full width — an alert dot sits on
        // the Nodes tab.
        Column(modifier = modifier.fillMaxSize()) {
            // The tab strip and its divider share 22dp of side padding, so the divider lines up
            // with the tabs instead of spanning the full screen width.
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Tabs follow the declaration order of OverviewSection, so reordering the enum
                    // reorders the tabs.
                    OverviewSection.entries.forEach { entry ->
                        val selected = entry == section
                        // The clip comes before clickable so the ripple is rounded. The padding
                        // comes after it, so the vertical padding is part of the touch area.
                        Column(
                            modifier = Modifier
                                .clip(RoundedCornerShape(SpawnRadius.tag))
                                .clickable { onSelectSection(entry) }
                                .padding(vertical = 4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // This row holds the tab label and, for the nodes tab, the alert dot
                            // beside it.
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(5.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Selection changes only the weight and colour of the label, not
                                // its size, so the tabs do not shift when the selection changes.
                                Text(
                                    text = entry.label,
                                    style = MaterialTheme.typography.titleSmall,
                                    fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                                    color = if (selected) colors.textPrimary else colors.textMuted,
                                )
                                // Alert signal: a small dot.
                                if (entry == OverviewSection.NODES && alertCount > 0) {
                                    // The dot appears only when alertCount is above zero. Its
                                    // colour shows severity: danger when hasCritical is true,
                                    // otherwise warning, regardless of the count.
                                    Box(
                                        modifier = Modifier
                                            .size(5.dp)
                                            .clip(CircleShape)
                                            .background(if (hasCritical) colors.danger else colors.warning),
                                    )
                                }
                            }
                            // The underline is laid out for every tab and made transparent when
                            // the tab is not selected. This keeps all tabs the same height, so the
                            // strip does not jump on selection.
                            Box(
                                modifier = Modifier
                                    .size(width = 24.dp, height = 2.dp)
                                    .clip(CircleShape)
                                    .background(if (selected) colors.textPrimary else Color.Transparent),
                            )
                        }
                    }
                }
                // The divider uses the border colour at 45% alpha.
                HorizontalDivider(color = colors.border.copy(alpha = 0.45f), thickness = 0.5.dp)
            }
            // Content of the selected section.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                // Only the chosen branch is composed, so switching tabs removes the other screen
                // and discards any state it remembered.
                when (section) {
                    // The selected mission id and its consumed callback reach only the features
                    // screen. They take effect only while this tab is showing.
                    OverviewSection.FEATURES -> FeatureMapScreen(
                        featuresRes = featuresRes,
                        refreshing = refreshing,
                        onRefresh = onRefresh,
                        onInspectSubAgent = onInspectSubAgent,
                        digestRes = digest,
                        briefingRes = briefingRes,
                        missionsRes = missionsRes,
                        initialMissionId = selectedId,
                        onMissionSelectionConsumed = onDismiss,
                        onPrefillMaster = onPrefillMaster,
                    )
                    // In this layout NodesScreen gets no modifier of its own. The enclosing box,
                    // weighted to fill the height below the tab strip, bounds it.
                    OverviewSection.NODES -> NodesScreen(
                        fleet = fleet,
                        nodes = nodes,
                        digest = digest,
                        telemetryHistory = telemetryHistory,
                        isRefreshing = refreshing,
                        onRefresh = onRefresh,
                        briefing = briefingRes,
                        openAlerts = alertsRes,
                    )
                }
            }
        }
    }
}
