package dev.spawn.android.ui.features

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.model.Feature
import dev.spawn.android.data.model.FeatureDeploy
import dev.spawn.android.data.model.FeatureState
import dev.spawn.android.data.model.FeatureTreeNode
import dev.spawn.android.ui.components.formatRelativeTime
import dev.spawn.android.ui.theme.SpawnRadius
import dev.spawn.android.ui.theme.SpawnThemeTokens
import dev.spawn.android.ui.theme.monoTextStyle
import dev.spawn.android.ui.theme.numericMetaStyle

@Composable
private fun LiveDeployAnchorBar(deploy: FeatureDeploy) {
    val c = SpawnThemeTokens.colors
    val tone = if (deploy.ok) c.success else c.danger
    // The commit head is cut to its first 8 characters, and a blank result becomes null so the
    // summary gets no trailing space. For example, "a1b2c3d4e5f6" shows as "a1b2c3d4".
    val shortHead = deploy.head?.take(8)?.takeIf { it.isNotBlank() }
    val summary = buildString {
        append(if (deploy.ok) "已部署" else "部署异常")
        if (shortHead != null) {
            append(" ")
            append(shortHead)
        }
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(SpawnRadius.control),
        color = c.surface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(tone),
            )
            Text(
                text = summary,
                color = c.textPrimary,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                style = monoTextStyle,
            )

            // Either the reason or the Spacer takes the weighted slot, so the row's leftover width
            // is always filled and the timestamp stays pinned at the right edge. A long reason is
            // ellipsized to one line.
            deploy.reason
                ?.takeIf { it.isNotBlank() }
                ?.let { reason ->
                    Text(
                        text = reason,
                        modifier = Modifier.weight(1f),
                        color = c.textMuted,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                ?: Spacer(Modifier.weight(1f))

            deploy.atMs?.let { at ->
                Text(
                    text = formatRelativeTime(at),
                    color = c.textMuted,
                    style = numericMetaStyle,
                )
            }
        }
    }
}

@Composable
private fun MissionPortfolioStrip(
    portfolio: List<UnifiedMission>,
    activeMissionId: Long?,
    onSelect: (UnifiedMission) -> Unit,
) {
    val c = SpawnThemeTokens.colors
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Lazy list keys must be unique, so two missions with the same id would make the row
        // throw. The "port-" prefix keeps these keys separate from other keyed items.
        items(
            portfolio,
            key = { "port-${it.id}" },
        ) { mission ->
            MissionPortfolioItem(
                mission = mission,
                activeMissionId = activeMissionId,
                c = c,
                onSelect = onSelect,
            )
        }
    }
}

@Composable
private fun MissionPortfolioItem(
    mission: UnifiedMission,
    activeMissionId: Long?,
    c: dev.spawn.android.ui.theme.SpawnColors,
    onSelect: (UnifiedMission) -> Unit,
) {
    val active = mission.id == activeMissionId
    // This uses whichever of the two timestamps is later, so activity recorded only as last-seen
    // still counts.
    val lastJ = maxOf(mission.updatedAtMs, mission.lastSeenMs)

    Surface(
        modifier = Modifier.clickable { onSelect(mission) },
        shape = RoundedCornerShape(SpawnRadius.control),
        color = if (active) c.elevated else c.surface,
    ) {
        Row(
            modifier = Modifier.Companion.padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val jTone = jFreshTone(lastJ, c)
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(jTone),
            )
            Text(
                text = mission.id.toString().take(8),
                color = if (active) c.accent else c.textSecondary,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                style = numericMetaStyle,
            )
        }
    }
}

private fun readSearchText(state: MutableState<String>): String = state.value

private fun readDraftText(state: MutableState<String>): String = state.value

private fun readMissionId(state: MutableState<Long?>): Long? = state.value

private fun readShowDetail(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowDetail(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readViewMode(state: MutableState<FeatureViewMode>): FeatureViewMode = state.value

/**
 * Feature-search predicate. A feature matches when it passes the active status
 * [FeatureFilter] AND the query (empty = no text filtering) is contained in its
 * lowercased title / id / summary.
 */
private fun matchesFeature(
    query: String,
    filter: FeatureFilter,
    feature: Feature,
): Boolean {
    val statusMatch = when (filter) {
        FeatureFilter.ALL -> true
        // A feature counts as blocked whenever blocked is set, whatever its state.
        FeatureFilter.BLOCKED -> feature.blocked != null
        FeatureFilter.LIVE_UNVERIFIED -> feature.isLiveUnverified
        FeatureFilter.VERIFIED -> feature.state == FeatureState.VERIFIED
        FeatureFilter.LIVE -> feature.state == FeatureState.LIVE
        FeatureFilter.IMPLEMENTED -> feature.state == FeatureState.IMPLEMENTED
        FeatureFilter.PLANNED -> feature.state == FeatureState.PLANNED
    }
    if (!statusMatch) return false
    // Only the feature fields are lowercased here. The query must arrive already lowercased, or
    // any uppercase letter in it can never match.
    if (query.isEmpty()) return true
    return feature.title.lowercase().contains(query) ||
        feature.id.lowercase().contains(query) ||
        (feature.summary?.lowercase()?.contains(query) == true)
}

/**
 * Walks [node] depth-first, collecting every node whose feature is non-null and
 * matches [matchesFeature] into [out] in tree (pre-order) order as depth-0
 * [FlattenedTreeItem]s. Nodes without a feature are not emitted.
 */
private fun collectMatches(
    out: MutableList<FlattenedTreeItem>,
    query: String,
    filter: FeatureFilter,
    node: FeatureTreeNode,
) {
    node.feature?.let { feature ->
        if (matchesFeature(query, filter, feature)) {
            // Matches are shown flat, so depth is reset to 0. They have no expand toggle because
            // their children are listed as separate results.
            out += FlattenedTreeItem(
                node = node.copy(depth = 0),
                hasChildren = false,
                isExpanded = false,
            )
        }
    }
    // Children are searched even when this node has no feature or did not match, so deep matches
    // under non-matching folders are still found.
    node.children.forEach { collectMatches(out, query, filter, it) }
}

private fun readFilter(state: MutableState<FeatureFilter>): FeatureFilter = state.value

private fun readShowFilters(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowFilters(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectSearchResult(
    onSearchQueryChanged: (String) -> Unit,
    searchQuery: MutableState<String>,
    id: String,
) {
    setSearchText(searchQuery, null)
    onSearchQueryChanged(id)
}

/**
 * Recursive flatten honoring [collapsedFolders]. Every node emits itself
 * (hasChildren when it has children, isExpanded unless the map marks it
 * collapsed); a folder's descendants are emitted only while it is not collapsed.
 */
private fun flattenVisible(
    out: MutableList<FlattenedTreeItem>,
    collapsedFolders: SnapshotStateMap<String, Boolean>,
    node: FeatureTreeNode,
) {
    val hasChildren = node.children.isNotEmpty()
    // A folder with no entry in the map counts as expanded, so folders start open.
    val isCollapsed = collapsedFolders[node.id] == true
    // Leaves are also marked expanded, because only an explicit collapse clears the flag.
    out += FlattenedTreeItem(node, hasChildren, !isCollapsed)
    if (hasChildren && !isCollapsed) {
        // A collapsed folder hides its whole subtree. Descendants keep their own entries in the
        // map and reappear in their previous state when it is reopened.
        node.children.forEach { flattenVisible(out, collapsedFolders, it) }
    }
}
