/*
 * Builds the feature map screen in Jetpack Compose. The feature map, digest, mission records and
 * briefing are merged into one list of unified missions, and one of them is resolved as the
 * selected mission. Its features are shown as a collapsible, filterable tree, as a task list, or
 * on a mind-map canvas. Screen state (selected mission, view mode, stage filter, search text and
 * visibility, inspected feature, collapsed branches) lives in FeatureMapScreen and flows down as
 * plain values; the progress card and tree cards report changes back only through callbacks. Each
 * composition flattens the tree in one of two ways: a match walk that lists every hit at depth
 * zero, or a walk that honors collapse marks.
 */
package dev.spawn.android.ui.features

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.spawn.android.data.model.DigestSnapshot
import dev.spawn.android.data.model.ExecutiveBriefing
import dev.spawn.android.data.model.Feature
import dev.spawn.android.data.model.FeatureCounts
import dev.spawn.android.data.model.FeatureDeploy
import dev.spawn.android.data.model.FeatureMap
import dev.spawn.android.data.model.FeatureMapNormalizer
import dev.spawn.android.data.model.FeatureMission
import dev.spawn.android.data.model.FeatureState
import dev.spawn.android.data.model.FeatureTreeNode
import dev.spawn.android.data.model.MissionRecord
import dev.spawn.android.data.model.MissionTaskRow
import dev.spawn.android.data.repository.UiResource
import dev.spawn.android.ui.components.MinimalStatusText
import dev.spawn.android.ui.components.featureStateColors
import dev.spawn.android.ui.components.formatRelativeTime
import dev.spawn.android.ui.theme.SpawnColors
import dev.spawn.android.ui.theme.SpawnRadius
import dev.spawn.android.ui.theme.SpawnThemeTokens
import dev.spawn.android.ui.theme.heroNumberStyle
import dev.spawn.android.ui.theme.monoTextStyle
import dev.spawn.android.ui.theme.numericMetaStyle

/**
 * Picks one layout per composition: a spinner on first load, a deploy bar with the raw feature map
 * surface when no mission exists, an overview with its task list when the chosen mission has no
 * features, and otherwise the active view mode. A mission switch from the strip or the dropdown
 * resets the inspected feature, stage filter and search text, but keeps the view mode and collapse
 * marks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeatureMapScreen(
    featuresRes: UiResource<FeatureMap>,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    onInspectSubAgent: (String) -> Unit,
    modifier: Modifier = Modifier,
    digestRes: UiResource<DigestSnapshot> = UiResource(),
    briefingRes: UiResource<ExecutiveBriefing> = UiResource(),
    missionsRes: UiResource<List<MissionRecord>> = UiResource(),
    initialMissionId: Long? = null,
    onMissionSelectionConsumed: () -> Unit = {},
    onPrefillMaster: (String) -> Unit = {},
) {
    val colors = SpawnThemeTokens.colors
    // Each resource's data is nullable until it has loaded, and everything below treats all four
    // as optional.
    val featureMap = featuresRes.data
    val digest = digestRes.data
    val missionRecords = missionsRes.data
    val briefing = briefingRes.data
    // Unified mission list.
    val missions = remember(featureMap, digest, missionRecords, briefing) {
        // Recomputed only when one of the four inputs changes by equality; a null record list is
        // passed on as an empty list.
        buildUnifiedMissions(featureMap, digest, missionRecords.orEmpty(), briefing)
    }
    // Null means no explicit choice, and the resolution below then falls back to the default
    // mission. The saved id survives configuration changes and is kept even while its mission is
    // missing from the list, so that mission is selected again if it returns.
    var selectedMissionId by rememberSaveable { mutableStateOf<Long?>(null) }
    // May hold TASKS for a mission that has no tasks. The render path then shows TREE without
    // rewriting this state, so switching to a mission with tasks brings the tasks view back.
    var viewMode by rememberSaveable { mutableStateOf(FeatureViewMode.TREE) }
    // Single-choice stage filter. ALL with a blank search selects the collapse-aware flattening
    // below; any other value switches to the match walk.
    var filter by rememberSaveable { mutableStateOf(FeatureFilter.ALL) }
    // Held as state objects too, so the search item can read and write them.
    val searchState = rememberSaveable { mutableStateOf("") }
    var search by searchState
    val searchOpenState = rememberSaveable { mutableStateOf(false) }
    var searchOpen by searchOpenState
    // Uses plain remember rather than rememberSaveable, so the mission dropdown comes back closed
    // after the activity is recreated.
    var missionMenuOpen by remember { mutableStateOf(false) }
    // Stores only the feature id, which is resolved against the current mission's features. An id
    // that is not in the selected mission hides the inspector.
    var inspectedFeatureId by rememberSaveable { mutableStateOf<String?>(null) }
    // Maps a node id to true when that branch is collapsed. It is not saved across recreation and
    // not cleared on a mission switch, so a mark applies to any mission that has a node with the
    // same id.
    val collapsedIds = remember { mutableStateMapOf<String, Boolean>() }

    // Re-runs when the requested id or the mission list changes, and selects only once the id is
    // present. If a request for mission 42 arrives before the missions load, the first run does
    // nothing; a later run with 42 in the list selects it and calls onMissionSelectionConsumed.
    LaunchedEffect(initialMissionId, missions) {
        if (initialMissionId != null && missions.any { it.id == initialMissionId }) {
            selectedMissionId = initialMissionId
            onMissionSelectionConsumed()
        }
    }
    // Clear feature inspector + filters when an initial mission is requested
    LaunchedEffect(initialMissionId) {
        // Keyed on the requested id alone, so it clears the inspector, filter and search as soon
        // as a request appears, even before the effect above can find the mission.
        if (initialMissionId != null) {
            inspectedFeatureId = null
            filter = FeatureFilter.ALL
            search = ""
        }
    }

    // Resolve selected mission
    val unified = remember(missions, selectedMissionId) {
        // Resolution order is the explicit selection, then defaultSelectedMissionId, then the
        // first mission. For example, a saved id of 7 with no mission 7 in the list falls through
        // to the default. The result is null only when the list is empty.
        missions.firstOrNull { it.id == selectedMissionId }
            ?: defaultSelectedMissionId(missions)?.let { id -> missions.find { it.id == id } }
            ?: missions.firstOrNull()
    }
    // Null for a unified mission without feature data, which routes it to the overview-and-tasks
    // branch below.
    val mission = unified?.featureMission
    // Rebuilt when the mission id or its feature list changes; with no feature mission the tree is
    // empty.
    val tree = remember(mission?.id, mission?.features) {
        mission?.let { FeatureMapNormalizer.buildTree(it.features) }.orEmpty()
    }
    // associateBy keeps the last feature for a repeated id. The same map resolves the inspected id
    // and is also handed to the inspector sheet.
    val featureById = remember(mission?.features) { mission?.features?.associateBy { it.id }.orEmpty() }
    val inspected = inspectedFeatureId?.let { featureById[it] }

    // Flatten tree for visual tree view
    val filtering = filter != FeatureFilter.ALL || search.isNotBlank()
    // The key uses collapsedIds.toMap(), a fresh copy, so any toggle gives an unequal key and the
    // tree is flattened again; reading the map here also subscribes this composition to its
    // changes. The filtering flag is not a key, but it is derived only from filter and search,
    // which are keys.
    val flattened = remember(tree, filter, search, collapsedIds.toMap()) {
        // Lowercased once here because matchesFeature lowercases only the feature fields, never
        // the query. Trimming means " Login " searches for "login".
        val query = search.trim().lowercase()
        val out = mutableListOf<FlattenedTreeItem>()
        if (filtering) {
            // Keep every node that matches the filter and search, regardless of collapse state.
            // While filtering, each matching node is listed on its own and its ancestors are
            // not, so a match under a collapsed or non-matching parent still appears.
            tree.forEach { collectMatches(out, query, filter, it) }
        } else {
            // Skip the children of collapsed branches.
            // A missing entry counts as expanded. Only an explicit true hides the children.
            tree.forEach { flattenVisible(out, collapsedIds, it) }
        }
        out
    }
    // A root with children means the tree has at least one branch. With none, the expand-all and
    // collapse-all control is not offered.
    val hasAnyBranch = remember(tree) { tree.any { it.children.isNotEmpty() } }
    // Considers only top-level branches, and is false when there is no branch at all. For example,
    // with roots A and B both having children and only A marked, this is false and the control
    // offers to collapse all. Marks on deeper branches do not affect it.
    val allCollapsed = remember(tree, collapsedIds.toMap()) {
        hasAnyBranch && tree.filter { it.children.isNotEmpty() }.all { collapsedIds[it.id] == true }
    }

    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 22.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The spinner appears only while the feature map loads with the feature map, digest and
        // mission records all absent; the briefing is not checked. A refresh with data already
        // present keeps the content and uses the pull-to-refresh indicator.
        if (featuresRes.loading && featureMap == null && digest == null && missionRecords == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            }
            // Column is an inline composable, so each bare return inside it leaves
            // FeatureMapScreen itself. The inspector sheet after the Column is therefore not
            // composed on these early paths.
            return
        }

        // Prefers the deploy record and falls back to the live anchor. When both are absent, no
        // deploy display is shown.
        val deploy = (featureMap?.deploy ?: featureMap?.liveAnchor)
        if (missions.isEmpty()) {
            deploy?.let { LiveDeployAnchorBar(it) }
            // Even a single item is wrapped in a LazyColumn, which gives the pull gesture
            // scrollable content to start from.
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    item { FeatureMapSurfaceItem(colors, featuresRes) }
                }
            }
            return
        }

        // Shown only for two or more missions. The active chip follows the resolved mission, which
        // may be the default rather than an explicit choice.
        if (missions.size > 1) {
            MissionPortfolioStrip(
                missions,
                unified?.id,
                { m ->
                    selectedMissionId = m.id
                    inspectedFeatureId = null
                    filter = FeatureFilter.ALL
                    search = ""
                },
            )
        }

        // Smart-casts unified for the code below. The list is non-empty here, so the resolution
        // above always yields a mission.
        unified ?: return

        // Tasks come only from the mission record. Without one the list is empty, which hides the
        // tasks header and removes the TASKS tab.
        val tasks = unified.missionRecord?.tasks.orEmpty()

        when {
            // Taken when there is no feature mission or it has no features. Only the overview and
            // the raw task list are offered then, with no tree, filters or view modes.
            mission == null || mission.features.isEmpty() -> {
                // Overview + tasks when there is no feature tree.
                PullToRefreshBox(
                    isRefreshing = refreshing,
                    onRefresh = onRefresh,
                    modifier = Modifier.weight(1f),
                ) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Keys embed the mission id, so switching missions gives every item a new
                        // identity instead of reusing the previous mission's item state.
                        item(key = "overview-only-${unified.id}") {
                            MissionOverviewItem(unified, deploy, onPrefillMaster)
                        }
                        if (tasks.isNotEmpty()) {
                            item(key = "tasks-header-${unified.id}") {
                                with(MissionTaskSummaryItem(tasks, colors)) { Content() }
                            }
                            // Lazy list keys must be unique within a list, so a task id may appear
                            // only once per record. The key string joins the mission id and the
                            // task id.
                            items(
                                count = tasks.size,
                                key = FeatureMapItemKeyLookup({ "task-${unified.id}-${it.id}" }, tasks),
                                contentType = FeatureMapContentTypeLookup(FeatureMapNoContentType, tasks),
                            ) { index ->
                                with(FeatureMapItemContent(tasks, onInspectSubAgent)) { Content(index) }
                            }
                        }
                    }
                }
            }
            else -> {
                // Fall back to the tree when Tasks mode is active but the mission has no tasks.
                val activeMode = if (viewMode == FeatureViewMode.TASKS && tasks.isEmpty()) FeatureViewMode.TREE else viewMode
                // Built as a lambda so the same card, with the same callbacks, sits inside the
                // list in TREE and TASKS modes and above the canvas in MINDMAP mode.
                val progressCard: @Composable () -> Unit = {
                    MissionProgressCard(
                        mission = mission,
                        unifiedMission = unified,
                        missions = featureMap?.missions ?: emptyList(),
                        deploy = deploy,
                        menuExpanded = missionMenuOpen,
                        onCardClick = { missionMenuOpen = true },
                        onMenuDismiss = { missionMenuOpen = false },
                        onMissionSelected = { m ->
                            selectedMissionId = m.id
                            inspectedFeatureId = null
                            // As on the strip: the previous mission's filters are reset too.
                            filter = FeatureFilter.ALL
                            search = ""
                            missionMenuOpen = false
                        },
                        onOpenGate = {
                            val halted = unified.effectiveHalted ?: "已暂停"
                            onPrefillMaster("关于 Mission #${mission.id}（$halted），请说明当前阻塞并给出恢复建议：")
                        },
                        viewMode = activeMode,
                        onViewModeChange = { viewMode = it },
                        searchOpen = searchOpen,
                        hasSearchQuery = search.isNotBlank(),
                        onSearchToggle = {
                            searchOpen = !searchOpen
                            if (!searchOpen) search = ""
                        },
                        filter = filter,
                        showFilterRow = activeMode == FeatureViewMode.TREE,
                        canToggleAll = activeMode == FeatureViewMode.TREE && hasAnyBranch && !filtering,
                        allCollapsed = allCollapsed,
                        onFilterChange = { f ->
                            filter = if (filter == f && f != FeatureFilter.ALL) FeatureFilter.ALL else f
                        },
                        onToggleAll = {
                            val collapse = !allCollapsed
                            // Marks every branch node (and its descendant branches) as collapsed or expanded.
                            fun setBranch(node: FeatureTreeNode, collapsed: Boolean) {
                                // Recurses only through nodes with children, so leaves never get
                                // an entry. Every descendant branch is marked too, so a later
                                // expand-all reopens the whole tree, not only the roots.
                                if (node.children.isNotEmpty()) {
                                    collapsedIds[node.id] = collapsed
                                    node.children.forEach { setBranch(it, collapsed) }
                                }
                            }
                            tree.forEach { node ->
                                setBranch(node, collapse)
                            }
                        },
                    )
                }
                // TREE and TASKS each scroll the progress card inside their own list, while
                // MINDMAP keeps the card fixed above the canvas.
                when (activeMode) {
                    FeatureViewMode.TREE -> {
                        PullToRefreshBox(
                            isRefreshing = refreshing,
                            onRefresh = onRefresh,
                            modifier = Modifier.weight(1f),
                        ) {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(bottom = 20.dp),
                                verticalArrangement = Arrangement.spacedBy(0.dp),
                            ) {
                                item(key = "progress-card-${unified.id}") {
                                    with(FeatureMapProgressItem(progressCard)) { Content() }
                                }
                                item(key = "search-bar-${unified.id}") {
                                    FeatureMapSearchItem(searchOpenState, colors, searchState)
                                }
                                // Shown when the filter or search matches nothing. Its clear
                                // action resets both, which also returns the tree to
                                // collapse-aware flattening.
                                if (flattened.isEmpty()) {
                                    item(key = "empty-filter-${unified.id}") {
                                        EmptyFilterNotice(colors) {
                                            filter = FeatureFilter.ALL
                                            search = ""
                                        }
                                    }
                                } else {
                                    // Keyed by node id, which must be unique across the flattened
                                    // list. In filter mode the copied depth-zero nodes keep their
                                    // original ids.
                                    items(flattened, key = { it.node.id }) { treeItem ->
                                        val id = treeItem.node.id
                                        // Flips the mark: a missing or false entry becomes true
                                        // (collapsed), and true becomes false. So the first tap on
                                        // an expanded branch collapses it.
                                        FeatureTreeCard(
                                            item = treeItem,
                                            missionHaltedReason = unified.effectiveHalted,
                                            onToggleExpand = { collapsedIds[id] = collapsedIds[id] != true },
                                            onClick = { treeItem.node.feature?.let { feature -> inspectedFeatureId = feature.id } },
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // Only reached when the mission has tasks, because activeMode falls back to
                    // TREE otherwise.
                    FeatureViewMode.TASKS -> {
                        PullToRefreshBox(
                            isRefreshing = refreshing,
                            onRefresh = onRefresh,
                            modifier = Modifier.weight(1f),
                        ) {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(bottom = 20.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                item(key = "tasks-progress-card-${unified.id}") {
                                    with(FeatureMapProgressItem(progressCard)) { Content() }
                                }
                                items(
                                    count = tasks.size,
                                    key = FeatureMapScreenItemKey({ "ftask-${unified.id}-${it.id}" }, tasks),
                                    contentType = FeatureMapScreenItemContentType(FeatureMapNoContentType, tasks),
                                ) { index ->
                                    FeatureMapScreenTaskItemContent(tasks, index, onInspectSubAgent)
                                }
                            }
                        }
                    }
                    // The card is placed outside any scrolling list, and no pull-to-refresh wraps
                    // this mode, so refreshing is not offered by gesture here.
                    FeatureViewMode.MINDMAP -> {
                        progressCard()
                        Box(Modifier.weight(1f)) {
                            // The mission has features on this path, so an empty tree means
                            // buildTree produced no nodes from them.
                            if (tree.isEmpty()) {
                                Surface(
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(14.dp),
                                    color = colors.surface,
                                ) {
                                    Text(
                                        "当前任务线暂无可绘制导图的能力节点",
                                        modifier = Modifier.padding(16.dp),
                                        color = colors.textMuted,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                }
                            } else {
                                // The callback stores the id of whatever the canvas reports, which
                                // opens the inspector for it.
                                FeatureMindMapCanvas(
                                    mission,
                                    tree,
                                    inspected?.id,
                                    { inspectedFeatureId = it.id },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Composed only while the inspected id resolves in the current mission. The first callback
    // switches the sheet to another feature by id, the second closes the sheet before opening a
    // sub-agent, and the third dismisses it.
    inspected?.let { feature ->
        FeatureInspectorSheet(
            feature,
            featureById,
            { inspectedFeatureId = it.id },
            { subAgentId ->
                inspectedFeatureId = null
                onInspectSubAgent(subAgentId)
            },
            { inspectedFeatureId = null },
        )
    }
}

// Shown when the stage filter and search leave no feature; its action clears both.
@Composable
private fun EmptyFilterNotice(colors: SpawnColors, onClear: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        shape = RoundedCornerShape(SpawnRadius.nestedCard),
        color = colors.surface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "没有符合筛选条件的能力",
                modifier = Modifier.weight(1f),
                color = colors.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            // Clipped before clickable, so the press feedback stays within the rounded tag shape.
            Text(
                "清除筛选",
                modifier = Modifier
                    .clip(RoundedCornerShape(SpawnRadius.tag))
                    .clickable(onClick = onClear)
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                color = colors.accent,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Draws the single deploy status row used when no mission exists: a tone dot, a status label with
 * a short head, the reason or a spacer, and a relative time.
 */
@Composable
private fun LiveDeployAnchorBar(deploy: FeatureDeploy) {
    val c = SpawnThemeTokens.colors
    val tone = if (deploy.ok) c.success else c.danger
    // Takes at most eight characters of head, so "a1b2c3d4e5" shows as "a1b2c3d4". A null or blank
    // result leaves the status label on its own.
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

            // Text returns Unit rather than null, so the Spacer is used only when the reason is
            // null or blank. Either way the flexible slot pushes the timestamp to the end of the
            // row.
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

/**
 * Lays the unified missions out in one horizontal lazy row. Each item's key is "port-" followed by
 * the mission id, so mission ids must not repeat.
 */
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
        items(
            count = portfolio.size,
            key = MissionPortfolioStripItemKey({ "port-${it.id}" }, portfolio),
            contentType = MissionPortfolioStripItemContentType(MissionPortfolioStripItemNoContentType, portfolio),
        ) { index ->
            MissionPortfolioStripItemContent(portfolio, index, activeMissionId, c, onSelect)
        }
    }
}

/**
 * One mission chip. The active mission gets a raised surface and a bold accent id, and every chip
 * gets a freshness dot based on the later of its update and last-seen times.
 */
@Composable
private fun MissionPortfolioItem(
    mission: UnifiedMission,
    activeMissionId: Long?,
    c: SpawnColors,
    onSelect: (UnifiedMission) -> Unit,
) {
    val active = mission.id == activeMissionId
    // For example, updatedAtMs of 1,000 and lastSeenMs of 5,000 give 5,000. Both zero gives zero,
    // which freshnessTone treats as no activity.
    val lastActiveMs = maxOf(mission.updatedAtMs, mission.lastSeenMs)

    Surface(
        modifier = Modifier.clickable { onSelect(mission) },
        shape = RoundedCornerShape(SpawnRadius.control),
        color = if (active) c.surfaceRaised else c.surface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val tone = freshnessTone(lastActiveMs, c)
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(tone),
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

// Activity in the last 10 minutes shows as live, within the hour as recent, older or none as muted.
private fun freshnessTone(lastMs: Long, c: SpawnColors): Color {
    // Computed at composition against the device clock, so a chip keeps its tone until it
    // recomposes. A timestamp in the future gives a negative age and shows as live.
    val ageMs = System.currentTimeMillis() - lastMs
    return when {
        // Checked before the age, so a zero or negative timestamp is muted rather than read as
        // very old. For example, activity 30 minutes ago gives 1,800,000 ms, which is under
        // 3,600,000 and picks the info tone.
        lastMs <= 0L -> c.textMuted
        ageMs < 10 * 60_000L -> c.success
        ageMs < 60 * 60_000L -> c.info
        else -> c.textMuted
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
internal fun matchesFeature(
    query: String,
    filter: FeatureFilter,
    feature: Feature,
): Boolean {
    // BLOCKED tests only that a block record exists, so a blocked LIVE feature also matches LIVE.
    // LIVE_UNVERIFIED relies on the feature's own flag rather than on its state.
    val statusMatch = when (filter) {
        FeatureFilter.ALL -> true
        FeatureFilter.BLOCKED -> feature.blocked != null
        FeatureFilter.LIVE_UNVERIFIED -> feature.isLiveUnverified
        FeatureFilter.VERIFIED -> feature.state == FeatureState.VERIFIED
        FeatureFilter.LIVE -> feature.state == FeatureState.LIVE
        FeatureFilter.IMPLEMENTED -> feature.state == FeatureState.IMPLEMENTED
        FeatureFilter.PLANNED -> feature.state == FeatureState.PLANNED
    }
    if (!statusMatch) return false
    // Expects the query already lowercased, since only the feature fields are lowercased below. A
    // query of "Login" would never match, so callers must pass trimmed lowercase text, as
    // FeatureMapScreen does.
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
    // Every match is emitted at depth zero with no children flag and not expanded. FeatureTreeCard
    // therefore draws it as a top-level card with no expand toggle or branch counts.
    node.feature?.let { feature ->
        if (matchesFeature(query, filter, feature)) {
            out += FlattenedTreeItem(
                node = node.copy(depth = 0),
                hasChildren = false,
                expanded = false,
            )
        }
    }
    // Children are searched even when the parent has no feature or does not match, which is how a
    // match below a non-matching parent is found.
    node.children.forEach { collectMatches(out, query, filter, it) }
}

private fun readFilter(state: MutableState<FeatureFilter>): FeatureFilter = state.value

private fun readShowFilters(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowFilters(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Null clears the search text. */
private fun setSearchText(state: MutableState<String>, value: String?) {
    state.value = value.orEmpty()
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
    // For example, a collapsed root A with children B and C emits only A, flagged as having
    // children and not expanded. Once expanded, it emits A, B and C in that order, each node
    // keeping its own depth.
    val hasChildren = node.children.isNotEmpty()
    val isCollapsed = collapsedFolders[node.id] == true
    out += FlattenedTreeItem(node, hasChildren, !isCollapsed)
    if (hasChildren && !isCollapsed) {
        node.children.forEach { flattenVisible(out, collapsedFolders, it) }
    }
}

// Compact mission card: title and progress, status line, deploy info and
// expandable raw goal, deploy reason and gate reason texts.
@Composable
internal fun MissionOverviewOnlyCard(
    mission: UnifiedMission,
    deploy: FeatureDeploy? = null,
    onOpen: () -> Unit,
) {
    // Reads everything from the unified mission, so it renders without any feature data. The
    // feature mission is used only for its backlog and mapping error texts.
    val colors = SpawnThemeTokens.colors
    val featureMission = mission.featureMission
    val mr = mission.missionRecord
    val brief = mission.brief
    val progress = mission.progressPct
    val goalText = mission.title.trim()
    val displayTitle = mission.displayTitle.trim()
    // The raw goal toggle appears only when the trimmed title is non-blank and differs from the
    // trimmed display title.
    val showRawGoal = goalText.isNotBlank() && goalText != displayTitle
    // The three disclosure flags are keyed by mission id. Each mission starts with all of them
    // closed, and a switch does not carry one mission's open sections into another.
    var rawExpanded by rememberSaveable(mission.id) { mutableStateOf(false) }
    var reasonExpanded by rememberSaveable(mission.id) { mutableStateOf(false) }
    var gateExpanded by rememberSaveable(mission.id) { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).animateContentSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = displayTitle.ifBlank { "Mission #${mission.id}" },
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 20.sp,
                    lineHeight = 28.sp,
                    fontWeight = FontWeight.Medium,
                ),
                color = colors.textPrimary,
            )
            // No percentage is shown for a null progress; 100 or more uses the success colour.
            progress?.let {
                Spacer(Modifier.width(12.dp))
                Text(
                    text = "$it%",
                    style = heroNumberStyle.copy(fontSize = 26.sp, lineHeight = 32.sp, letterSpacing = (-0.5).sp),
                    color = if (it >= 100) colors.success else colors.textPrimary,
                )
            }
        }

        // The brief's narrative takes priority. Only when it is blank does a non-blank backlog or
        // mapping error appear in its place.
        val summary = brief?.displayNarrative.orEmpty()
        if (summary.isNotBlank()) {
            Text(
                text = summary,
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.5.sp, lineHeight = 21.sp),
                color = colors.textSecondary,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        } else if (featureMission?.backlogError.isNullOrBlank() == false || featureMission?.mappingError.isNullOrBlank() == false) {
            // backlogError is taken whenever it is non-null; mappingError is used only when
            // backlogError is null.
            val detail = featureMission?.backlogError ?: featureMission?.mappingError.orEmpty()
            Text(detail, style = MaterialTheme.typography.bodySmall, color = colors.textMuted)
        }

        // A halted mission replaces the task summary row with the halt line and its own action
        // link. The links in both branches call onOpen.
        if (mission.isHalted) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                val gateReason = mission.lastGateReason
                // The halt text shows effectiveHalted or a fallback label either way, but it
                // accepts taps only when there is a gate reason to reveal.
                val hasGateReason = gateReason.isNullOrBlank().not()
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "已暂停 · ${mission.effectiveHalted ?: "等待定夺"}",
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(SpawnRadius.tag))
                            .clickable(enabled = hasGateReason) {
                                gateExpanded = !gateExpanded
                            },
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.danger,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = "去主控处理 →",
                        modifier = Modifier
                            .clip(RoundedCornerShape(SpawnRadius.tag))
                            .clickable(onClick = onOpen)
                            .padding(horizontal = 4.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = colors.textSecondary,
                        fontWeight = FontWeight.Medium,
                    )
                }
                if (gateExpanded) {
                    gateReason?.takeIf { it.isNotBlank() }?.let {
                        Text(
                            text = "门禁：$it",
                            style = monoTextStyle,
                            color = colors.textMuted,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // For a record with an effective total of 5 and 3 done, this reads 3/5 with the
                // completion suffix. With no positive total it falls back to the unified open-task
                // count, and with no open tasks to the raw state string.
                val taskLabel = when {
                    mr != null && mr.effectiveTotalTasksCount > 0 -> {
                        "${mr.doneTasksCount}/${mr.effectiveTotalTasksCount} 任务完成"
                    }
                    mission.openTasks > 0 -> "${mission.openTasks} 个开放任务"
                    else -> mission.state
                }
                Text(
                    text = taskLabel,
                    style = numericMetaStyle,
                    color = colors.textSecondary,
                )
                Text(
                    text = "在主控中跟进 →",
                    modifier = Modifier
                        .clip(RoundedCornerShape(SpawnRadius.tag))
                        .clickable(onClick = onOpen)
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.textSecondary,
                    fontWeight = FontWeight.Medium,
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "#${mission.id}",
                style = monoTextStyle,
                color = colors.textMuted,
            )
            // Shows the first eight characters of head, or a status word chosen by ok when head is
            // null, plus a relative time when atMs exists. It expands the reason only when the
            // reason is non-blank.
            deploy?.let { dep ->
                val dotColor = if (dep.ok) colors.success else colors.danger
                val reason = dep.reason
                val hasReason = reason.isNullOrBlank().not()
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(SpawnRadius.tag))
                        .clickable(enabled = hasReason) { reasonExpanded = !reasonExpanded }
                        .padding(vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(modifier = Modifier.size(5.dp).clip(CircleShape).background(dotColor))
                    val text = buildString {
                        append(dep.head?.take(8) ?: if (dep.ok) "已部署" else "异常")
                        dep.atMs?.let { append(" · "); append(formatRelativeTime(it)) }
                    }
                    Text(text, style = monoTextStyle, color = colors.textMuted)
                }
            }
            if (showRawGoal) {
                Text(
                    text = if (rawExpanded) "收起原文" else "原文",
                    modifier = Modifier
                        .clip(RoundedCornerShape(SpawnRadius.tag))
                        .clickable { rawExpanded = !rawExpanded }
                        .padding(vertical = 2.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = if (rawExpanded) colors.accent else colors.textMuted,
                )
            }
        }

        // The reason is checked again here, so an open flag with a since-cleared reason shows
        // nothing.
        if (reasonExpanded && deploy?.reason.isNullOrBlank().not()) {
            Text(deploy?.reason.orEmpty(), style = monoTextStyle, color = colors.textMuted)
        }
        if (rawExpanded && showRawGoal) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(SpawnRadius.control),
                color = colors.surface,
            ) {
                Text(
                    goalText,
                    modifier = Modifier.padding(10.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.textMuted,
                )
            }
        }
        // The bar and the stage counters appear only when the record has tasks. A progress of 45
        // fills 0.45 of the width, while a null or zero progress leaves only the track.
        mr?.let {
            if (it.tasks.isNotEmpty()) {
                val progressColor = colors.success
                // The track colour is picked by the theme's dark flag; SegmentedFeatureBar uses
                // the same pair.
                val track = if (colors.isDark) Color(0xFF26262E) else Color(0xFFE4E4EA)
                val pctF = ((progress ?: 0) / 100f)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(track),
                    contentAlignment = Alignment.TopStart,
                ) {
                    if (pctF > 0f) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(pctF)
                                .fillMaxHeight()
                                .background(color = progressColor),
                        )
                    }
                }
                // Done, active and reported come from the record's own counters, while the total
                // is the size of its task list rather than a sum of the three.
                Text(
                    "已合入 ${it.doneTasksCount} · 执行中 ${it.activeTasksCount} · 待审 ${it.reportedTasksCount} · 共 ${it.tasks.size} 子任务",
                    style = numericMetaStyle,
                    color = colors.textMuted,
                )
            }
        }
        HorizontalDivider(color = colors.border.copy(alpha = 0.35f), thickness = 0.5.dp)
    }
}

// Card for a mission task: shows its id, kind, state, title and optional agent and report
// details; tapping the card toggles the report when one exists.
@Composable
internal fun MissionTaskRowCard(row: MissionTaskRow, onInspectAgent: (String) -> Unit) {
    // Reads everything from the row. The only local state is the report expansion flag, keyed by
    // task id.
    val colors = SpawnThemeTokens.colors
    var expanded by rememberSaveable(row.id) { mutableStateOf(false) }
    // A report counts as present when either the excerpt or the gate verdict is non-blank. Without
    // one the card is not clickable and shows no chevron or hint.
    val hasReport = !row.reportExcerpt.isNullOrBlank() || !row.gateVerdict.isNullOrBlank()

    // Checked in order, so a row flagged both done and active shows as done. Reported is matched
    // by exact state string, and every other state is muted.
    val (dotColor, textColor) = when {
        row.isDone -> colors.success to colors.success
        row.isActive -> colors.accent to colors.accent
        row.state == "reported" -> colors.warning to colors.warning
        else -> colors.textMuted to colors.textMuted
    }

    // Prefers the agent id and falls back to the session id, skipping blank values. It is null
    // when both are missing, which hides the link.
    val inspectTarget = row.agentId?.takeIf(String::isNotBlank) ?: row.sessionId?.takeIf(String::isNotBlank)

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(SpawnRadius.nestedCard))
            .clickable(enabled = hasReport) { expanded = !expanded },
        shape = RoundedCornerShape(SpawnRadius.nestedCard),
        color = colors.surface
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 12.dp)
                .animateContentSize(),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = "#${row.id}",
                    style = monoTextStyle,
                    color = colors.textMuted
                )
                row.kind?.takeIf(String::isNotBlank)?.let { kind ->
                    Surface(
                        shape = RoundedCornerShape(SpawnRadius.micro),
                        color = colors.surfaceRaised
                    ) {
                        Text(
                            text = kind,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                            color = colors.textMuted
                        )
                    }
                }
                Spacer(Modifier.weight(1f))
                MinimalStatusText(label = row.stateLabel, dotColor = dotColor, textColor = textColor)
                if (hasReport) {
                    Icon(
                        imageVector = if (expanded) Icons.Rounded.KeyboardArrowUp else Icons.Rounded.KeyboardArrowDown,
                        contentDescription = if (expanded) "收起汇报" else "展开汇报",
                        modifier = Modifier.size(16.dp),
                        tint = colors.textMuted
                    )
                }
            }

            Text(
                text = row.title.ifBlank { "Task #${row.id}" },
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                color = colors.textPrimary,
                maxLines = if (expanded) Int.MAX_VALUE else 2,
                overflow = TextOverflow.Ellipsis
            )

            // The footer row appears only when it has something to show: a link target, an update
            // time, or the collapsed-report hint.
            if (inspectTarget != null || row.updatedAtMs != null || (hasReport && !expanded)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The label shows the agent id in full when present, otherwise the first 12
                    // characters of the session id. The tap always passes the untruncated target.
                    inspectTarget?.let { target ->
                        Text(
                            text = "${row.agentId?.takeIf(String::isNotBlank) ?: target.take(12)} →",
                            style = monoTextStyle,
                            color = colors.accent,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier
                                .clip(RoundedCornerShape(SpawnRadius.tag))
                                .clickable { onInspectAgent(target) }
                                .padding(vertical = 2.dp)
                        )
                    }
                    row.updatedAtMs?.let { updatedAt ->
                        val stamp = formatRelativeTime(updatedAt)
                        // When formatRelativeTime returns exactly the dash string, nothing is
                        // drawn for the stamp.
                        if (stamp != "—") {
                            Text(
                                text = stamp,
                                style = numericMetaStyle,
                                color = colors.textMuted
                            )
                        }
                    }
                    Spacer(Modifier.weight(1f))
                    if (hasReport && !expanded) {
                        Text(
                            text = "点击展开汇报",
                            style = MaterialTheme.typography.labelSmall,
                            color = colors.textMuted
                        )
                    }
                }
            }

            // Below a divider, the gate verdict line shows when non-blank, then the excerpt box
            // when non-blank, in that order.
            if (expanded && hasReport) {
                HorizontalDivider(thickness = 0.5.dp, color = colors.border.copy(alpha = 0.3f))
                row.gateVerdict?.takeIf(String::isNotBlank)?.let { verdict ->
                    Text(
                        text = "Gate：$verdict",
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Medium,
                        color = colors.warning
                    )
                }
                row.reportExcerpt?.takeIf(String::isNotBlank)?.let { excerpt ->
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth(),
                        shape = RoundedCornerShape(SpawnRadius.control),
                        color = colors.surfaceRaised
                    ) {
                        Text(
                            text = excerpt,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                            style = monoTextStyle,
                            color = colors.textSecondary,
                            maxLines = Int.MAX_VALUE,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}

// ── Thin one-line progress card ──────────────────────────────────────────

/**
 * Compact mission progress card: title and percentage, brief narrative,
 * halted notice, mission selector with search toggle, view-mode tabs,
 * deploy-reason and raw-text disclosures, and either the task summary
 * (TASKS mode) or the segmented progress bar with stage filter chips.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MissionProgressCard(
    mission: FeatureMission,
    unifiedMission: UnifiedMission,
    missions: List<FeatureMission>,
    deploy: FeatureDeploy? = null,
    menuExpanded: Boolean,
    onCardClick: () -> Unit,
    onMenuDismiss: () -> Unit,
    onMissionSelected: (FeatureMission) -> Unit,
    onOpenGate: () -> Unit,
    viewMode: FeatureViewMode,
    onViewModeChange: (FeatureViewMode) -> Unit,
    searchOpen: Boolean,
    hasSearchQuery: Boolean,
    onSearchToggle: () -> Unit,
    filter: FeatureFilter,
    showFilterRow: Boolean,
    canToggleAll: Boolean,
    allCollapsed: Boolean,
    onFilterChange: (FeatureFilter) -> Unit,
    onToggleAll: () -> Unit,
) {
    // Owns only disclosure flags and derived values. Mission choice, view mode, search, filter and
    // collapse state come in as values and leave through callbacks, so a tap here changes nothing
    // until the caller updates its state.
    val colors = SpawnThemeTokens.colors
    val counts = mission.counts
    val total = counts.features.coerceAtLeast(1)
    // Uses the unified progress when present; otherwise it takes live plus verified over the
    // feature count. The count is floored at 1, so zero features give 0 instead of a division by
    // zero. For example, 3 live and 2 verified of 8 features give 500 / 8 = 62.5, truncated to 62.
    val pct = unifiedMission.progressPct
        ?: ((counts.live + counts.verified) * 100f / total).toInt()
    // Counted from the features themselves and recomputed only when the feature list changes. A
    // count of zero hides its filter chip.
    val liveUnverifiedCount = remember(mission.features) {
        mission.features.count { it.isLiveUnverified }
    }
    // MissionRecord drives the TASKS tab.
    val missionRecord = unifiedMission.missionRecord
    val tasks = missionRecord?.tasks ?: emptyList()
    // Available view modes: every mode when the mission record has tasks,
    // otherwise only TREE and MINDMAP. Recomputed only when tasks.size changes.
    val availableModes = remember(tasks.size) {
        if (tasks.isNotEmpty()) FeatureViewMode.entries
        else listOf(FeatureViewMode.TREE, FeatureViewMode.MINDMAP)
    }
    val missionText = mission.text.trim()
    val displayTitleText = unifiedMission.displayTitle.trim()
    // The full-text disclosure is offered only when the trimmed mission text is non-blank and
    // differs from the trimmed display title.
    val hasFullMissionText = missionText.isNotBlank() && missionText != displayTitleText

    // Three independent collapsible regions. State is rememberSaveable and
    // keyed by mission.id so it resets when the user switches missions.
    // The first two are held as state objects too, since the chips in the flow row toggle them.
    val rawTextState = rememberSaveable(mission.id) { mutableStateOf(false) }
    val rawTextShown by rawTextState
    val deployReasonState = rememberSaveable(mission.id) { mutableStateOf(false) }
    val deployReasonShown by deployReasonState
    // Not shared with the chips, so it is a plain delegated variable toggled only by the halt
    // line.
    var gateReasonShown by rememberSaveable(mission.id) { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            // Animate height changes triggered by disclosure toggles.
            .animateContentSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // ── Title row + percentage ────────────────────────────
        // Title left, percentage right.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = displayTitleText.ifBlank { "Mission #${mission.id}" },
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 28.sp
                ),
                color = colors.textPrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(12.dp))
            // The percentage turns to the success colour at 100 or more.
            Text(
                text = "$pct%",
                style = heroNumberStyle.copy(
                    fontSize = 26.sp,
                    letterSpacing = (-0.5).sp,
                    lineHeight = 32.sp
                ),
                color = if (pct >= 100) colors.success else colors.textPrimary
            )
        }

        // ── Mission narrative preview (always shown) ─────────
        // The narrative is never hidden behind a tap-to-reveal control; it is
        // truncated to 3 lines so a long brief cannot dominate the card.
        val previewNarrative = unifiedMission.brief?.displayNarrative
            ?.ifBlank { null }.orEmpty()
        if (previewNarrative.isNotBlank()) {
            Text(
                text = previewNarrative,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontSize = 13.5.sp, lineHeight = 21.sp
                ),
                color = colors.textSecondary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3
            )
        }

        // ── Halted / gate block indicator ──────────────────
        if (unifiedMission.isHalted) {
            // Row 1: [gate-text ── flex] ─── [去主控处理 →]
            // Tapping the gate text toggles the full gate reason below.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val halted = unifiedMission.effectiveHalted
                    val gateText = "已暂停 · ${halted ?: "等待定夺"}"
                    // The halt line accepts taps only when a non-blank gate reason exists, because
                    // the reason block below would otherwise show nothing.
                    val gatePressable = !unifiedMission.lastGateReason.isNullOrBlank()
                    Text(
                        gateText,
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.danger,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(SpawnRadius.tag))
                            .clickable(enabled = gatePressable) {
                                gateReasonShown = !gateReasonShown
                            }
                    )
                    // Hands the halt to the caller. In FeatureMapScreen this builds a prefilled
                    // prompt from the mission id and the halt text.
                    Text(
                        "去主控处理 →",
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Medium,
                        color = colors.textSecondary,
                        modifier = Modifier
                            .clip(RoundedCornerShape(SpawnRadius.tag))
                            .clickable(onClick = onOpenGate)
                            .padding(horizontal = 4.dp, vertical = 2.dp)
                    )
                }
                if (gateReasonShown) {
                    unifiedMission.lastGateReason
                        ?.takeIf { it.isNotBlank() }
                        ?.let { reason ->
                            Text(
                                "门禁：$reason",
                                style = monoTextStyle,
                                color = colors.textMuted,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 3
                            )
                        }
                }
            }
        }

        // ── Mission-chip selector + search ──────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Mission selector chip — tap opens the dropdown.
            // Wrapped in Box so DropdownMenu anchors to the chip, not the Row.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The whole chip group opens the dropdown, but only when the feature map has more
                // than one mission. These are the feature map's missions, not the unified list, so
                // unified missions without feature data are not offered here.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                    modifier = Modifier
                        .clip(RoundedCornerShape(SpawnRadius.tag))
                        .clickable(enabled = missions.size > 1, onClick = onCardClick)
                        .padding(vertical = 2.dp)
                ) {
                    // The chips receive both disclosure states, because they are
                    // what toggle the deploy-reason and raw-text sections rendered further down
                    // this column.
                    MissionRunMeta(
                        mission, missions, deploy, deployReasonState,
                        colors, hasFullMissionText, rawTextState
                    )
                }
                // The caller controls expansion through menuExpanded. Dismissing or picking a
                // mission goes back through onMenuDismiss or onMissionSelected, and the caller
                // closes the menu in both cases.
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = onMenuDismiss,
                    containerColor = colors.surfaceRaised
                ) {
                    missionProgressMenuItems(missions, onMissionSelected, colors, mission)
                }
            }
            // Search toggle button — only shown in TREE mode.
            if (viewMode == FeatureViewMode.TREE) {
                // Highlighted while open or while a query remains. The icon shows close only while
                // open, and toggling it closed also clears the query in the caller.
                val searchActive = searchOpen || hasSearchQuery
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(SpawnRadius.control))
                        .background(
                            if (searchActive) colors.accentTint
                            else Color.Transparent
                        )
                        .clickable(onClick = onSearchToggle),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = if (searchOpen) Icons.Rounded.Close else Icons.Rounded.Search,
                        contentDescription = "搜索",
                        tint = if (searchActive) colors.accent else colors.textMuted,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }
        }

        // ── View-mode segmented toggle ──────────────────────
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            modifier = Modifier.heightIn(min = 32.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tabs follow availableModes, so TASKS is absent for a mission without tasks. Its
            // label carries the task count; for example, 4 tasks show 4 in parentheses.
            availableModes.forEach { mode ->
                val selected = viewMode == mode
                val label = when (mode) {
                    FeatureViewMode.TASKS -> "任务(${tasks.size})"
                    else -> mode.label
                }
                Surface(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { onViewModeChange(mode) },
                    shape = RoundedCornerShape(8.dp),
                    color = if (selected) colors.surfaceRaised else Color.Transparent
                ) {
                    Text(
                        label,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                        color = if (selected) colors.textPrimary else colors.textMuted,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }
            }
        }

        // ── Deploy reason disclosure ──────────────────────────────────────
        if (deployReasonShown) {
            // Shown only when toggled and the reason is non-blank. The relative deploy time
            // follows a separator when atMs is present.
            deploy?.reason?.takeIf { it.isNotBlank() }?.let { reason ->
                Text(
                    buildString {
                        append(reason)
                        deploy?.atMs?.let { append(" · ${formatRelativeTime(it)}") }
                    },
                    style = monoTextStyle,
                    color = colors.textMuted
                )
            }
        }

        // ── Raw text disclosure ───────────────────────────────────────────
        if (rawTextShown && hasFullMissionText) {
            // Checks hasFullMissionText again, so an open flag never shows text that equals the
            // title.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(SpawnRadius.control),
                color = colors.surface,
            ) {
                Text(
                    missionText,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.textMuted,
                    modifier = Modifier.padding(10.dp),
                )
            }
        }

        // ── MissionRecord task summary ─────────────────────
        if (viewMode == FeatureViewMode.TASKS) {
            // Task stage counters.
            missionRecord?.let { mr ->
                Text(
                    "已合入 ${mr.doneTasksCount} · 执行中 ${mr.activeTasksCount} · 待审 ${mr.reportedTasksCount} · 共 ${tasks.size} 子任务",
                    style = numericMetaStyle,
                    color = colors.textMuted
                )
            }
            // In TASKS mode the counters and a divider replace the segmented bar and filter chips;
            // the caller's list draws the task rows themselves.
            HorizontalDivider(thickness = 0.5.dp, color = colors.border.copy(alpha = 0.35f))
        } else {
            // ── Progress bar + filter chips ───────────────────
            SegmentedFeatureBar(counts)
            // The chip row exists only in TREE mode. ALL is always offered, and each other chip
            // only when its count is positive. Tapping the selected non-ALL chip again makes the
            // caller reset to ALL, so LIVE tapped twice gives ALL.
            if (showFilterRow) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                ) {
                    // The ALL label carries the total feature count.
                    StageFilterChip(
                        "全部 ${counts.features}",
                        filter == FeatureFilter.ALL,
                        colors.textPrimary,
                    ) { onFilterChange(FeatureFilter.ALL) }
                    if (counts.live > 0) {
                        StageFilterChip(
                            "上线 ${counts.live}",
                            filter == FeatureFilter.LIVE,
                            colors.success,
                        ) { onFilterChange(FeatureFilter.LIVE) }
                    }
                    if (counts.verified > 0) {
                        StageFilterChip(
                            "验证 ${counts.verified}",
                            filter == FeatureFilter.VERIFIED,
                            colors.accent,
                        ) { onFilterChange(FeatureFilter.VERIFIED) }
                    }
                    if (counts.implemented > 0) {
                        StageFilterChip(
                            "实现 ${counts.implemented}",
                            filter == FeatureFilter.IMPLEMENTED,
                            colors.info,
                        ) { onFilterChange(FeatureFilter.IMPLEMENTED) }
                    }
                    if (counts.planned > 0) {
                        StageFilterChip(
                            "规划 ${counts.planned}",
                            filter == FeatureFilter.PLANNED,
                            colors.textSecondary,
                        ) { onFilterChange(FeatureFilter.PLANNED) }
                    }
                    if (counts.blocked > 0) {
                        StageFilterChip(
                            "阻塞 ${counts.blocked}",
                            filter == FeatureFilter.BLOCKED,
                            colors.danger,
                        ) { onFilterChange(FeatureFilter.BLOCKED) }
                    }
                    // Live but not yet verified features.
                    if (liveUnverifiedCount > 0) {
                        // Its count comes from liveUnverifiedCount, not from counts, and it uses
                        // the warning colour to set it apart from the stage chips.
                        StageFilterChip(
                            "未验上线 $liveUnverifiedCount",
                            filter == FeatureFilter.LIVE_UNVERIFIED,
                            colors.warning,
                        ) { onFilterChange(FeatureFilter.LIVE_UNVERIFIED) }
                    }
                    // The expand/collapse control shows only when the caller says toggling
                    // applies. Its label follows allCollapsed as passed in.
                    if (canToggleAll) {
                        // The label offers to expand when every top-level branch is collapsed, and
                        // to collapse otherwise. The caller hides the control while filtering or
                        // outside TREE mode.
                        val label = if (allCollapsed) "展开全部" else "收起全部"
                        Text(
                            label,
                            style = MaterialTheme.typography.labelSmall,
                            color = colors.textMuted,
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .clickable(onClick = onToggleAll)
                                .padding(horizontal = 6.dp, vertical = 4.dp)
                        )
                    }
                }
            }
        }
    }
}

// One menu row per mission: id and text, the current one in the primary text colour.
@Composable
private fun missionProgressMenuItems(
    missions: List<FeatureMission>,
    onMissionSelected: (FeatureMission) -> Unit,
    colors: SpawnColors,
    current: FeatureMission,
) {
    // Lists the feature map's missions in order and matches the current one by id. An item shows
    // the fallback mission label when its trimmed text is blank.
    missions.forEach { m ->
        val selected = m.id == current.id
        // Selecting an item only calls onMissionSelected; closing the menu is left to the caller.
        DropdownMenuItem(
            text = {
                Text(
                    "#${m.id} · ${m.text.trim().ifBlank { "Mission #${m.id}" }}",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (selected) colors.textPrimary else colors.textSecondary,
                    fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            onClick = { onMissionSelected(m) },
        )
    }
}

/**
 * A text label over a short underline; selection changes the text colour, its weight and the
 * underline colour. Every call in this file leaves enabled at its default.
 */
@Composable
private fun StageFilterChip(label: String, selected: Boolean, color: Color, enabled: Boolean = true, onClick: () -> Unit) {
    val colors = SpawnThemeTokens.colors
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = if (selected) colors.textPrimary else colors.textMuted,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
        )
        // The underline keeps its size when unselected and is drawn transparent, so chips do not
        // shift when the selection changes.
        Box(
            modifier = Modifier
                .size(width = 14.dp, height = 1.5.dp)
                .clip(CircleShape)
                .background(if (selected) color else Color.Transparent),
        )
    }
}

/**
 * Draws live, verified, implemented and planned segments weighted by their counts. Blocked
 * features get no segment, and planned ones use the track colour so they read as unfilled.
 */
@Composable
private fun SegmentedFeatureBar(counts: FeatureCounts) {
    val colors = SpawnThemeTokens.colors
    val total = counts.features
    val track = if (colors.isDark) Color(0xFF26262E) else Color(0xFFE4E4EA)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(3.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(track),
    ) {
        // Weights split the full width among the drawn segments, so the bar fills whenever any of
        // the four counts is positive. For example, 10 features with 2 live, 1 verified, 1
        // implemented and 0 planned give 50%, 25% and 25%. A zero feature total draws only the
        // track.
        if (total > 0) {
            Row(modifier = Modifier.fillMaxSize()) {
                if (counts.live > 0) Box(modifier = Modifier.weight(counts.live.toFloat()).fillMaxHeight().background(colors.success))
                if (counts.verified > 0) Box(modifier = Modifier.weight(counts.verified.toFloat()).fillMaxHeight().background(colors.accent))
                if (counts.implemented > 0) Box(modifier = Modifier.weight(counts.implemented.toFloat()).fillMaxHeight().background(colors.info))
                if (counts.planned > 0) Box(modifier = Modifier.weight(counts.planned.toFloat()).fillMaxHeight().background(track))
            }
        }
    }
}

// Draws one feature tree row as a card, indented by its depth (capped at 3).
@Composable
private fun FeatureTreeCard(
    item: FlattenedTreeItem,
    missionHaltedReason: String? = null,
    onToggleExpand: () -> Unit,
    onClick: () -> Unit
) {
    // A node without a feature renders nothing, yet still takes a list item. Depth is capped at 3,
    // so deeper nodes share the third indent.
    val feature = item.node.feature ?: return
    val depth = item.node.depth.coerceAtMost(3)

    // Depth zero gets the full card. This includes every filtered match, which collectMatches
    // flattens to depth zero.
    if (depth == 0) {
        // Top-level card: full surface card with padding and clip
        val colors = SpawnThemeTokens.colors
        Surface(
            shape = RoundedCornerShape(SpawnRadius.nestedCard),
            color = colors.surface,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 2.dp)
                .clip(RoundedCornerShape(SpawnRadius.nestedCard))
                .clickable { onClick() }
        ) {
            FeatureTreeRowContent(item, feature, topLevel = true, reasonText = missionHaltedReason, onToggleExpand = onToggleExpand, modifier = Modifier.padding(14.dp))
        }
    } else {
        // Nested card: thin left connector line + indented box
        val colors = SpawnThemeTokens.colors
        // Indents 16 dp per level, so depth 2 gives 32 dp and any depth above 3 gives 48 dp.
        val indentDp = (depth * 16).dp
        val connectorColor = colors.borderStrong.copy(alpha = if (colors.isDark) 0.55f else 0.65f)

        Box(
            Modifier
                .fillMaxWidth()
                .padding(start = indentDp)
                .drawBehind {
                    // The line sits 8 dp left of the padded box, inside its indent. drawBehind
                    // comes before clip in the chain, so the clip does not cut off this line drawn
                    // outside the box.
                    val x = -8.dp.toPx()
                    drawLine(
                        color = connectorColor,
                        start = Offset(x, 4.dp.toPx()),
                        end = Offset(x, size.height - 4.dp.toPx()),
                        strokeWidth = 1.dp.toPx()
                    )
                }
                .clip(RoundedCornerShape(SpawnRadius.control))
                .clickable { onClick() }
        ) {
            FeatureTreeRowContent(
                item, feature, topLevel = false,
                reasonText = missionHaltedReason,
                onToggleExpand = onToggleExpand,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 12.dp)
            )
        }
    }
}

// Draws a single row of the feature tree: its expand toggle, title, status,
// blocked note, identifier and branch counts.

@Composable
private fun FeatureTreeRowContent(
    item: FlattenedTreeItem,
    feature: Feature,
    topLevel: Boolean,
    onToggleExpand: () -> Unit,
    modifier: Modifier = Modifier,
    reasonText: String? = null
) {
    // Uses the first and third parts of featureStateColors as the status dot and text colours.
    val colors = SpawnThemeTokens.colors
    val (statusColor, _, statusText) = featureStateColors(feature.state, colors)
    val blocked = feature.blocked
    val hasBlockReason = blocked != null && !reasonText.isNullOrBlank()
    // Compares the block reason with the mission's halt reason after trimming, ignoring case. When
    // they match, the red bar and block line are left out, so a feature blocked for the mission's
    // own halt reason does not repeat it. A null block reason never counts as the same.
    val sameReason = hasBlockReason && blocked?.reason?.trim().equals(reasonText?.trim(), ignoreCase = true)

    // The intrinsic minimum height lets the red bar's fillMaxHeight match the text column instead
    // of growing without bound.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if (blocked != null && !sameReason) {
            Box(
                modifier = Modifier
                    .padding(start = 2.dp, top = 12.dp, bottom = 12.dp)
                    .width(1.5.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(999.dp))
                    .background(colors.danger)
            )
        }
        Column(
            modifier = modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // First Line - Expand + Title + State
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (item.hasChildren) {
                    // Only this icon is clickable, so the onToggleExpand given to this row fires only on
                    // the toggle and only for rows with children.
                    Icon(
                        imageVector = if (item.expanded) Icons.Rounded.KeyboardArrowDown else Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                        contentDescription = if (item.expanded) "折叠" else "展开",
                        modifier = Modifier
                            .size(20.dp)
                            .clickable(onClick = onToggleExpand),
                        tint = colors.textMuted
                    )
                }
                Text(
                    modifier = Modifier.weight(1f),
                    text = feature.title,
                    style = if (topLevel) {
                        MaterialTheme.typography.titleSmall.copy(fontSize = 14.5.sp, fontWeight = FontWeight.Medium, lineHeight = 21.sp)
                    } else {
                        MaterialTheme.typography.bodyMedium.copy(fontSize = 13.5.sp, fontWeight = FontWeight.Normal, lineHeight = 20.sp)
                    },
                    color = colors.textPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // Planned features show a fixed muted label in place of the dotted status text.
                if (feature.state == FeatureState.PLANNED) {
                    Text(
                        text = "\u89c4\u5212",
                        style = MaterialTheme.typography.labelSmall,
                        color = colors.textMuted,
                        maxLines = 1
                    )
                } else {
                    MinimalStatusText(
                        label = feature.state.label,
                        dotColor = statusColor,
                        textColor = statusText
                    )
                }
            }

            // Second Line - Block Badge (Minimal)
            if (blocked != null && !sameReason) {
                // Uses the reason first, then the scenario, then the kind.
                val scenario = blocked.reason ?: blocked.scenario ?: blocked.kind
                Text(
                    text = "阻塞 · $scenario",
                    color = colors.danger,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // Third Line - ID + Stats
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    modifier = Modifier.weight(1f),
                    text = feature.id,
                    style = monoTextStyle,
                    color = colors.textMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (feature.isLiveUnverified) {
                    Text(
                        text = "\u4e0a\u7ebf\u672a\u9a8c",
                        style = MaterialTheme.typography.labelSmall,
                        color = colors.warning
                    )
                }
                if (item.hasChildren) {
                    // Counts cover the whole branch, and the first number adds live and verified:
                    // 3 live and 1 verified of 6 features reads 4/6. The blocked count is shown
                    // only while the branch is collapsed.
                    val counts = item.node.branchCounts
                    val verifiedCount = counts.live + counts.verified
                    Text(
                        text = "${verifiedCount}/${counts.features} 已验",
                        style = numericMetaStyle,
                        color = colors.textMuted
                    )
                    if (!item.expanded && counts.blocked > 0) {
                        Text(
                            text = "· 阻塞 ${counts.blocked}",
                            style = numericMetaStyle,
                            color = colors.danger
                        )
                    }
                }
            }
        }
    }
}
