package dev.spawn.android.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.model.DigestSnapshot
import dev.spawn.android.data.model.ExecutiveBriefing
import dev.spawn.android.data.model.FeatureMap
import dev.spawn.android.data.model.FeatureMapNormalizer
import dev.spawn.android.data.model.FeatureTreeNode
import dev.spawn.android.data.model.MissionRecord
import dev.spawn.android.data.repository.UiResource
import dev.spawn.android.ui.theme.SpawnThemeTokens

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
    val featureMap = featuresRes.data
    val digest = digestRes.data
    val missionRecords = missionsRes.data
    val briefing = briefingRes.data
    // Unified mission list.
    val missions = remember(featureMap, digest, missionRecords, briefing) {
        // Missing mission records are passed as an empty list, so the builder never sees null.
        buildUnifiedMissions(featureMap, digest, missionRecords.orEmpty(), briefing)
    }
    // Nothing is selected at first. The resolution below then picks a default.
    var selectedMissionId by rememberSaveable { mutableStateOf<Long?>(null) }
    var viewMode by rememberSaveable { mutableStateOf(FeatureViewMode.TREE) }
    var filter by rememberSaveable { mutableStateOf(FeatureFilter.ALL) }
    var search by rememberSaveable { mutableStateOf("") }
    var searchOpen by rememberSaveable { mutableStateOf(false) }
    var missionMenuOpen by remember { mutableStateOf(false) }
    var inspectedFeatureId by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, unlike the saveable state above, so collapse state is not restored when the
    // screen is recreated. missionMenuOpen behaves the same way.
    val collapsedIds = remember { mutableStateMapOf<String, Boolean>() }

    // Keyed on missions as well, so a requested id that is not loaded yet is applied once it shows
    // up. The request is consumed only after it matches a mission.
    LaunchedEffect(initialMissionId, missions) {
        if (initialMissionId != null && missions.any { it.id == initialMissionId }) {
            selectedMissionId = initialMissionId
            onMissionSelectionConsumed()
        }
    }
    // Clear feature inspector + filters when an initial mission is requested
    LaunchedEffect(initialMissionId) {
        if (initialMissionId != null) {
            inspectedFeatureId = null
            filter = FeatureFilter.ALL
            search = ""
        }
    }

    // Resolve selected mission
    val unified = remember(missions, selectedMissionId) {
        missions.firstOrNull { it.id == selectedMissionId }
            ?: defaultSelectedMissionId(missions)?.let { id -> missions.find { it.id == id } }
            ?: missions.firstOrNull()
    }
    val mission = unified?.featureMission
    // Keyed on mission id as well as features, so switching to a mission with an equal feature
    // list still rebuilds the tree.
    val tree = remember(mission?.id, mission?.features) {
        mission?.let { FeatureMapNormalizer.buildTree(it.features) }.orEmpty()
    }
    val featureById = remember(mission?.features) { mission?.features?.associateBy { it.id }.orEmpty() }
    // Becomes null when the inspected id is not in the current mission's features, which also
    // hides the inspector sheet.
    val inspected = inspectedFeatureId?.let { featureById[it] }

    // Flatten tree for visual tree view
    val filtering = filter != FeatureFilter.ALL || search.isNotBlank()
    // The snapshot from collapsedIds.toMap() is the key because the state map is always the same
    // instance; keying on it directly would never rerun this block after a toggle. The filtering
    // flag needs no key since filter and search are already keys.
    val flattened = remember(tree, filter, search, collapsedIds.toMap()) {
        val query = search.trim().lowercase()
        val out = mutableListOf<FlattenedTreeItem>()
        if (filtering) {
            // Keep every node that matches the filter and search, regardless of collapse state.
            fun walk(node: FeatureTreeNode) {
                // While filtering, each matching node is listed on its own and its ancestors are
                // not, so a match under a collapsed or non-matching parent still appears.
                if (node.matches(filter, query)) out.add(FlattenedTreeItem(node))
                node.children.forEach { walk(it) }
            }
            tree.forEach { walk(it) }
        } else {
            // Skip the children of collapsed branches.
            fun walk(node: FeatureTreeNode) {
                out.add(FlattenedTreeItem(node))
                // A missing entry counts as expanded. Only an explicit true hides the children.
                if (collapsedIds[node.id] != true) node.children.forEach { walk(it) }
            }
            tree.forEach { walk(it) }
        }
        out
    }
    val hasAnyBranch = remember(tree) { tree.any { it.children.isNotEmpty() } }
    val allCollapsed = remember(tree, collapsedIds.toMap()) {
        // Only root branches are checked. A collapse toggle also writes nested branches, but a
        // root collapsed by hand counts here even if its descendants are still expanded.
        hasAnyBranch && tree.filter { it.children.isNotEmpty() }.all { collapsedIds[it.id] == true }
    }

    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 22.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Column is inline, so this return leaves FeatureMapScreen itself, and the inspector sheet
        // below is not composed either. The spinner shows only while nothing at all has arrived,
        // and only featuresRes.loading is checked.
        if (featuresRes.loading && featureMap == null && digest == null && missionRecords == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            }
            return
        }

        // Prefers deploy and falls back to liveAnchor.
        val deploy = (featureMap?.deploy ?: featureMap?.liveAnchor)
        if (missions.isEmpty()) {
            deploy?.let { LiveDeployAnchorBar(it) }
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    item { FeatureMapEmptyState(featuresRes, colors) }
                }
            }
            return
        }

        // The strip is shown only when there is something to switch between.
        if (missions.size > 1) {
            MissionPortfolioStrip(
                missions,
                unified?.id,
                { m ->
                    selectedMissionId = m.id
                    // Feature ids and filters belong to the previous mission, so they are reset
                    // along with the selection.
                    inspectedFeatureId = null
                    filter = FeatureFilter.ALL
                    search = ""
                },
            )
        }

        // Only narrows the type. Missions is non-empty here, so the firstOrNull fallback above
        // always yields a mission.
        unified ?: return

        val tasks = unified.missionRecord?.tasks.orEmpty()

        when {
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
                        item(key = "overview-only-${unified.id}") {
                            MissionOverviewCard(unified, deploy, onPrefillMaster)
                        }
                        if (tasks.isNotEmpty()) {
                            item(key = "tasks-header-${unified.id}") {
                                MissionTasksHeader(tasks, colors)
                            }
                            items(tasks, key = { "task-${unified.id}-${it.id}" }) { task ->
                                MissionTaskCard(task, onInspectSubAgent)
                            }
                        }
                    }
                }
            }
            else -> {
                // Fall back to the tree when Tasks mode is active but the mission has no tasks.
                val activeMode = if (viewMode == FeatureViewMode.TASKS && tasks.isEmpty()) FeatureViewMode.TREE else viewMode
                // Built once and reused as the header of the tree and task lists, and above the
                // mind map.
                val progressCard: @Composable () -> Unit = {
                    MissionProgressCard(
                        mission = mission,
                        unified = unified,
                        missions = featureMap?.missions ?: emptyList(),
                        deploy = deploy,
                        menuOpen = missionMenuOpen,
                        onMenuOpen = { missionMenuOpen = true },
                        onMenuClose = { missionMenuOpen = false },
                        onSelectMission = { m ->
                            selectedMissionId = m.id
                            inspectedFeatureId = null
                            missionMenuOpen = false
                        },
                        onAsk = {
                            val halted = unified.effectiveHalted ?: "已暂停"
                            onPrefillMaster("关于 Mission #${mission.id}（$halted），请说明当前阻塞并给出恢复建议：")
                        },
                        mode = activeMode,
                        onViewMode = { viewMode = it },
                        searchOpen = searchOpen,
                        hasSearch = search.isNotBlank(),
                        onToggleSearch = {
                            searchOpen = !searchOpen
                            if (!searchOpen) search = ""
                        },
                        filter = filter,
                        canFilter = activeMode == FeatureViewMode.TREE,
                        canCollapse = activeMode == FeatureViewMode.TREE && hasAnyBranch && !filtering,
                        allCollapsed = allCollapsed,
                        onFilter = { f ->
                            filter = if (filter == f && f != FeatureFilter.ALL) FeatureFilter.ALL else f
                        },
                        onToggleCollapse = {
                            val collapse = !allCollapsed
                            // Marks every branch node (and its descendant branches) as collapsed or expanded.
                            fun setBranch(node: FeatureTreeNode, collapsed: Boolean) {
                                // Leaves are never written to collapsedIds. Recursion stops at
                                // them.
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
                                    progressCard()
                                }
                                // This item stays in the list even while search is closed and just
                                // renders nothing.
                                item(key = "search-bar-${unified.id}") {
                                    if (searchOpen) {
                                        OutlinedTextField(
                                            value = search,
                                            onValueChange = { search = it },
                                            modifier = Modifier.fillMaxWidth(),
                                            singleLine = true,
                                        )
                                    }
                                }
                                // The notice's action resets both filter and search, since either
                                // alone can empty the list.
                                if (flattened.isEmpty()) {
                                    item(key = "empty-filter-${unified.id}") {
                                        EmptyFilterNotice(colors) {
                                            filter = FeatureFilter.ALL
                                            search = ""
                                        }
                                    }
                                } else {
                                    // node.id is the list key, so ids must be unique across the
                                    // whole tree. LazyColumn rejects duplicate keys.
                                    items(flattened, key = { it.node.id }) { treeItem ->
                                        FeatureTreeRow(
                                            item = treeItem,
                                            unified = unified,
                                            onInspect = { feature -> inspectedFeatureId = feature.id },
                                            onToggleCollapse = { id -> collapsedIds[id] = collapsedIds[id] != true },
                                        )
                                    }
                                }
                            }
                        }
                    }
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
                                    progressCard()
                                }
                                // The "ftask-" prefix differs from the "task-" keys used in the
                                // overview-only list.
                                items(tasks, key = { "ftask-${unified.id}-${it.id}" }) { task ->
                                    MissionTaskCard(task, onInspectSubAgent)
                                }
                            }
                        }
                    }
                    // Here the progress card sits outside any scrolling list, and this mode has no
                    // pull-to-refresh.
                    FeatureViewMode.MINDMAP -> {
                        progressCard()
                        Box(Modifier.weight(1f)) {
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

    // Composed after the Column, so the sheet is not laid out inside the padded column.
    inspected?.let { feature ->
        FeatureInspectorSheet(
            feature,
            featureById,
            { inspectedFeatureId = it.id },
            { subAgentId ->
                inspectedFeatureId = null
                // The inspector is closed before handing off, so it is not open when the user
                // returns.
                onInspectSubAgent(subAgentId)
            },
            { inspectedFeatureId = null },
        )
    }
}
