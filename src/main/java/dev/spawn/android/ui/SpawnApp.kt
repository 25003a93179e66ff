/*
 * Builds the root screen. It collects each view-model flow into Compose State, keeps tab, section
 * and overlay flags across configuration changes, and picks a layout from orientation and width.
 * In landscape, or at 640dp and wider, a side rail sits beside a column holding the top bar and
 * the main content. Otherwise a Scaffold places the same top bar and content above a bottom dock.
 * After the layout, overlays are drawn when their flag or value is set: the connect sheet, the QR
 * scanner, a pairing confirmation and a read-only sub-agent sheet. The scanner and the connect
 * sheet share local state: a target server and a scanned base URL and token pair.
 */
package dev.spawn.android.ui

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.discovery.DiscoveredServer
import dev.spawn.android.data.model.LiveState
import dev.spawn.android.data.model.NodeState
import dev.spawn.android.ui.components.QrScannerDialog
import dev.spawn.android.ui.components.SmartConnectSheet
import dev.spawn.android.ui.components.SubAgentReadOnlySheet
import dev.spawn.android.ui.overview.OverviewSection
import dev.spawn.android.ui.theme.SpawnThemeTokens
import dev.spawn.android.ui.theme.SpawnTheme
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import dev.spawn.android.ui.components.SpawnIcons
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import dev.spawn.android.ui.theme.SpawnRadius
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.ui.text.style.TextOverflow
import dev.spawn.android.data.discovery.DiscoveryAuthState
import dev.spawn.android.data.discovery.DiscoveryState
import dev.spawn.android.ui.theme.monoTextStyle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import dev.spawn.android.data.discovery.PairingPayload

@Composable
fun SpawnApp(viewModel: SpawnViewModel) {
    // Most flows are kept as State objects and handed down whole, so this composable does not read
    // their values. A State only subscribes the code that reads its value. The `by` delegates are
    // used only where this function itself reads the value.
    val settingsState = viewModel.settings.collectAsState()
    val settings by settingsState
    val liveStatusState = viewModel.liveStatus.collectAsState()
    val liveStatus by liveStatusState
    val isRefreshing = viewModel.isRefreshing.collectAsState()
    val fleet = viewModel.fleet.collectAsState()
    val fleetState by fleet
    val masterSession = viewModel.masterSession.collectAsState()
    val masterCommands = viewModel.masterCommands.collectAsState()
    val masterPaneState = viewModel.masterPane.collectAsState()
    val digestState = viewModel.digest.collectAsState()
    val attentionState = viewModel.attention.collectAsState()
    val features = viewModel.features.collectAsState()
    val featuresState by features
    val nodes = viewModel.nodes.collectAsState()
    val nodesState by nodes
    val briefingState = viewModel.briefing.collectAsState()
    val missionsState = viewModel.missionCatalog.collectAsState()
    val alertsState = viewModel.openAlerts.collectAsState()
    val telemetryState = viewModel.telemetryHistory.collectAsState()
    val writeProbeState = viewModel.writeProbe.collectAsState()
    val outbox = viewModel.outbox.collectAsState()
    val outboxState by outbox
    val receiptsState = viewModel.receipts.collectAsState()
    // Read directly through a delegate because only the sub-agent overlay at the end of this
    // function uses it.
    val subAgentInspectState by viewModel.subAgentInspect.collectAsState()
    val discovery = viewModel.discovery.collectAsState()
    val discoveryState by discovery
    val autoConnectNoticeState = viewModel.autoConnectNotice.collectAsState()
    val autoConnectNotice by autoConnectNoticeState
    // A non-null value opens the pairing confirmation dialog further down. It stays open until the
    // view model sets the flow back to null.
    val incomingPairingPayload by viewModel.incomingPairing.collectAsState()

    // rememberSaveable keeps the selected tab across rotation and activity recreation. The app
    // starts on the master tab.
    val currentTabState = rememberSaveable { mutableStateOf(SpawnTab.MASTER) }
    var currentTab by currentTabState
    val overviewSectionState = rememberSaveable { mutableStateOf(OverviewSection.FEATURES) }
    var overviewSection by overviewSectionState
    val showConnectSheetState = rememberSaveable { mutableStateOf(false) }
    var showConnectSheet by showConnectSheetState
    val showScannerDialogState = rememberSaveable { mutableStateOf(false) }
    var showScannerDialog by showScannerDialogState

    // Uses plain remember, not rememberSaveable, so the scan target and the scanned token reset
    // when the activity is recreated. A null target means the scanner was opened for a pairing
    // code, not for one server's token.
    val scanTargetServerForTokenState = remember { mutableStateOf<DiscoveredServer?>(null) }
    var scanTargetServerForToken by scanTargetServerForTokenState
    // Holds a base URL paired with an auth token scanned for that server. The connect sheet
    // receives it as `pair` and clears it through onClearScannedToken.
    var pairedScanToken by remember { mutableStateOf<Pair<String, String>?>(null) }

    // Pairs a nanoTime stamp with the prompt. Asking twice for the same prompt still produces an
    // unequal Pair, so the second request registers as a new value.
    val masterPrefillDraftState = remember { mutableStateOf<Pair<Long, String>?>(null) }
    var masterPrefillDraft by masterPrefillDraftState
    // Mission to focus in the overview. It is saveable and survives recreation like the tab state.
    val focusedMissionIdState = rememberSaveable { mutableStateOf<Long?>(null) }
    var focusedMissionId by focusedMissionIdState

    // Stores the prompt with a fresh stamp, then switches to the master tab so the draft is
    // visible there.
    fun requestMasterPrefill(prompt: String) {
        masterPrefillDraft = System.nanoTime() to prompt
        currentTab = SpawnTab.MASTER
    }

    // A null id leaves any earlier focused mission unchanged. Either way, the overview opens on
    // its features section.
    fun openMissionInOverview(missionId: Long?) {
        if (missionId != null) {
            focusedMissionId = missionId
        }
        overviewSection = OverviewSection.FEATURES
        currentTab = SpawnTab.OVERVIEW
    }

    // LocalConfiguration makes this recompose when orientation or width changes.
    val config = LocalConfiguration.current
    // Either condition picks the rail layout. A 411dp portrait phone gives false and gets the
    // dock. An 800dp portrait tablet gives true, and so does any landscape screen.
    val isLandscapeWide = config.orientation == Configuration.ORIENTATION_LANDSCAPE || config.screenWidthDp >= 640

    // Keyed on the notice, so a new notice restarts the effect and cancels the pending delay. For
    // example, a notice at 0s replaced at 3s is dismissed at 7.5s. A null notice starts no timer.
    LaunchedEffect(autoConnectNotice) {
        if (autoConnectNotice != null) {
            delay(4500)
            viewModel.dismissAutoConnectNotice()
        }
    }

    // The theme mode comes from settings, so changing it in the connect sheet re-themes the whole
    // tree.
    SpawnTheme(mode = settings.themeMode) {
        val tokens = SpawnThemeTokens.colors

        // Nodes that are not live or are draining battery
        val degradedNodesCount = (nodesState.data ?: emptyList()).count { it.state != NodeState.LIVE || it.lowBatteryDrain }
        // This is narrower than the count above: only LOST nodes or low battery drain count. With
        // one LIVE node, one LOST node and one node in another non-live state, the count is 2 and
        // this is true. A non-live node that is not LOST alone gives a count of 1 and false.
        val showNodesBadge = (nodesState.data ?: emptyList()).any { it.state == NodeState.LOST || it.lowBatteryDrain }

        // The IME bottom inset in pixels is above zero only while the soft keyboard takes space.
        // The portrait dock receives this flag.
        val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
        // No data yet, not live and the last fleet load failed
        val showOfflineSplash = fleetState.data == null && featuresState.data == null && nodesState.data == null && liveStatus.state != LiveState.LIVE && !fleetState.loading && fleetState.error != null

        // The notice, the offline welcome view and the body of the current tab.
        val mainContent = SpawnAppMainContent(
            autoConnectNotice = autoConnectNoticeState,
            colors = tokens,
            viewModel = viewModel,
            showOfflineWelcome = showOfflineSplash,
            showScanner = showScannerDialogState,
            showConnectSheet = showConnectSheetState,
            isLandscapeWide = isLandscapeWide,
            overviewSection = overviewSectionState,
            currentTab = currentTabState,
            openMissionInOverview = ::openMissionInOverview,
            requestMasterPrefill = ::requestMasterPrefill,
            nodeAlerts = degradedNodesCount,
            nodeAlertSevere = showNodesBadge,
            focusedMissionId = focusedMissionIdState,
            discovery = discovery,
            fleet = fleet,
            tokenScannerTarget = scanTargetServerForTokenState,
            nodes = nodes,
            masterSession = masterSession,
            masterCommands = masterCommands,
            masterPane = masterPaneState,
            digest = digestState,
            attention = attentionState,
            briefing = briefingState,
            missionCatalog = missionsState,
            writeProbe = writeProbeState,
            outbox = outbox,
            receipts = receiptsState,
            isRefreshing = isRefreshing,
            masterPrefill = masterPrefillDraftState,
            features = features,
            openAlerts = alertsState,
            telemetryHistory = telemetryState,
        )
        // Built once and called from both layouts, so the top bar has the same inputs in portrait
        // and landscape.
        val topBar = SpawnTopBarContent(
            showConnectSheet = showConnectSheetState,
            showScanner = showScannerDialogState,
            settings = settingsState,
            liveStatus = liveStatusState,
            isRefreshing = isRefreshing,
            tokenScannerTarget = scanTargetServerForTokenState,
        )

        // The rail layout skips Scaffold and handles window insets itself with modifiers.
        if (isLandscapeWide) {
            // Cutout and navigation-bar padding go on the whole row. The rail adds its own
            // status-bar padding.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .background(tokens.canvas)
                    .displayCutoutPadding()
                    .navigationBarsPadding()
            ) {
                // The master badge is the number of outbox entries. The overview badge is the
                // degraded-node count, drawn in the danger color when a node is LOST or draining
                // battery.
                LandscapeNavRail(
                    tab = currentTab,
                    masterBadge = outboxState.size,
                    overviewBadge = degradedNodesCount,
                    overviewDanger = showNodesBadge,
                    onSelect = { currentTab = it }
                )
                // weight(1f) gives this column all width left after the 64dp rail. imePadding
                // shrinks it while the keyboard is shown, so content is not hidden behind it.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .imePadding()
                ) {
                    // topBar comes first so mainContent below it can take the remaining height.
                    topBar()
                    // weight(1f) gives mainContent all height left under the top bar.
                    mainContent(Modifier.weight(1f).fillMaxWidth())
                }
            }
        } else {
            // The dock shares the tab State with the rail path, so a tab chosen in either layout
            // carries over after rotation.
            val bottomBar = SpawnBottomDockContent(
                imeVisible = imeVisible,
                nodeAlerts = degradedNodesCount,
                nodeAlertSevere = showNodesBadge,
                currentTab = currentTabState,
                outbox = outbox,
            )
            // Wraps mainContent so it takes the Scaffold's inner PaddingValues, which hold only
            // the bar heights given the zero insets below.
            val scaffoldContent = ScaffoldContent { modifier -> mainContent(modifier) }
            // Zero content insets stop Scaffold from adding system bar padding to the content.
            // Only the top and bottom bar heights arrive in padding.
            // The content classes are called as members (the Compose compiler gives a class no
            // bridge for a composable function supertype), so each slot is a lambda around one.
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                topBar = {
                    topBar()
                },
                bottomBar = {
                    bottomBar()
                },
                containerColor = tokens.canvas,
                contentWindowInsets = WindowInsets(0, 0, 0, 0)
            ) { padding ->
                scaffoldContent(padding)
            }
        }

        // Floating or Modal Overlays
        if (showConnectSheet) {
            // Every connect, profile and theme action goes to the view model. The scanner is
            // opened by flipping local flags. onOpenScanner clears the target for a pairing scan.
            // onOpenTokenScanner sets it so the scanned token is bound to that server.
            SmartConnectSheet(
                settings = settings,
                liveStatus = liveStatus,
                discovery = discoveryState,
                pair = pairedScanToken,
                onClearScannedToken = { pairedScanToken = null },
                onStartDiscovery = { viewModel.startDiscovery(true) },
                onOpenScanner = {
                    scanTargetServerForToken = null
                    showScannerDialog = true
                },
                onOpenTokenScanner = { server ->
                    scanTargetServerForToken = server
                    showScannerDialog = true
                },
                onConnectDiscovered = { server, resolvedToken ->
                    var finalToken = resolvedToken
                    if (finalToken.isEmpty() && server.savedProfileId != null) {
                        // Fall back to the token of the profile matching the saved profile id
                        finalToken = settings.profiles.find { it.id == server.savedProfileId }?.token ?: ""
                    }
                    if (finalToken.isNotEmpty() || server.savedProfileId == null) {
                        // Reached when a token was found or the server has no saved profile. A
                        // saved profile with token "abc" and an empty resolved token gives
                        // finalToken "abc", saved here. A server with no saved profile is saved
                        // even with an empty token.
                        viewModel.saveAndSelectProfile(server.name, server.baseUrl, finalToken)
                    } else {
                        // Reached only when no token was found but a saved profile exists. The
                        // existing profile is selected instead of being overwritten with an empty
                        // token.
                        viewModel.selectProfile(server.savedProfileId)
                    }
                },
                onConnectPairing = { payload -> viewModel.connectFromPairing(payload) },
                onSelectProfile = SelectProfileRef(viewModel),
                onSaveProfile = SaveAndSelectProfileRef(viewModel),
                onDeleteProfile = DeleteProfileRef(viewModel),
                onChangeTheme = SetThemeModeRef(viewModel),
                onTestConnection = TestConnectionRef(viewModel),
                onReconnect = ManualRefreshRef(viewModel),
                onDismiss = { showConnectSheet = false }
            )
        }

        // The scanner is shown as a separate dialog, so it can open while the connect sheet is
        // showing.
        if (showScannerDialog) {
            // Null when scanning a pairing code. Otherwise it is the name of the server whose
            // token is being scanned.
            val serverNameLabel = scanTargetServerForToken?.name
            // Each scan result closes the dialog first. A pairing payload connects right away and
            // clears any token target.
            QrScannerDialog(
                serverNameLabel = serverNameLabel,
                onPairingPayloadScanned = { payload ->
                    showScannerDialog = false
                    scanTargetServerForToken = null
                    viewModel.connectFromPairing(payload)
                },
                onAuthTokenScanned = { token ->
                    showScannerDialog = false
                    if (scanTargetServerForToken != null) {
                        // The token is kept with the target server's base URL and shown to the
                        // connect sheet as pair until the sheet clears it. With no target
                        // server, a scanned auth token only closes the dialog.
                        pairedScanToken = scanTargetServerForToken!!.baseUrl to token
                        // Clearing the target means a later scan from onOpenScanner is treated as
                        // a pairing scan, not as a token for this server.
                        scanTargetServerForToken = null
                    }
                },
                onDismiss = {
                    showScannerDialog = false
                    scanTargetServerForToken = null
                }
            )
        }

        // The dialog shows while incomingPairing is non-null. Dismissing asks the view model to
        // clear it. Confirming only asks it to connect.
        if (incomingPairingPayload != null) {
            // A delegated local cannot be smart-cast, so the value is copied once. The confirm
            // lambda then captures this non-null payload.
            val payload = incomingPairingPayload!!
            PairingConfirmDialog(
                payload = payload,
                onConfirm = { viewModel.connectFromPairing(payload) },
                onDismiss = { viewModel.clearIncomingPairing() }
            )
        }

        // Like the pairing dialog, this sheet stays open until the view model sets subAgentInspect
        // back to null.
        if (subAgentInspectState != null) {
            // Copied for the same smart-cast reason as the pairing payload above.
            val inspectTarget = subAgentInspectState!!
            // Null when fleet data is not loaded or no agent has the inspected session id. The
            // sheet gets only the state in that case.
            val agentDetail = fleetState.data?.agents?.firstOrNull { it.sessionId == inspectTarget.sessionId }
            SubAgentReadOnlySheet(
                state = inspectTarget,
                agent = agentDetail,
                onRefresh = RefreshSubAgentReadOnlyRef(viewModel),
                onDismiss = CloseSubAgentReadOnlyRef(viewModel)
            )
        }
    }
}

/**
 * Portrait dock with two pills, master and overview, centred in a full-width strip. It pads itself
 * above the navigation bar. The master pill is never drawn in the danger color. The overview pill
 * turns danger when `highlighted` is set. Both report taps through onSelect only, and the caller
 * owns the selected tab.
 */
@Composable
fun FloatingBottomDock(
    selectedTab: SpawnTab,
    masterBadge: Int,
    overviewBadge: Int,
    highlighted: Boolean,
    onSelect: (SpawnTab) -> Unit,
) {
    val colors = SpawnThemeTokens.colors
    // The background is applied before navigationBarsPadding, so the canvas color also fills the
    // strip behind the navigation bar.
    val navInsetModifier = Modifier
        .fillMaxWidth()
        .background(colors.canvas)
        .navigationBarsPadding()
    Box(
        modifier = navInsetModifier
            .padding(top = 2.dp, bottom = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The 48dp row height matches the pills' minimum height, keeping touch targets at 48dp.
        Row(
            modifier = Modifier
                .height(48.dp)
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // danger is fixed to false here, so a master badge always uses the warning color.
            DockTabPill(
                tab = SpawnTab.MASTER,
                vector = SpawnIcons.command,
                selected = selectedTab == SpawnTab.MASTER,
                badgeCount = masterBadge,
                danger = false,
                onClick = { onSelect(SpawnTab.MASTER) },
            )
            DockTabPill(
                tab = SpawnTab.OVERVIEW,
                vector = SpawnIcons.featureGraph,
                selected = selectedTab == SpawnTab.OVERVIEW,
                badgeCount = overviewBadge,
                danger = highlighted,
                onClick = { onSelect(SpawnTab.OVERVIEW) },
            )
        }
    }
}

// A pill-shaped dock tab that draws an icon, a label and an optional badge count.
@Composable
private fun DockTabPill(
    tab: SpawnTab,
    vector: ImageVector,
    selected: Boolean,
    badgeCount: Int,
    danger: Boolean,
    onClick: () -> Unit,
) {
    val colors = SpawnThemeTokens.colors
    // Clip comes before background and clickable, so the fill and the ripple follow the rounded
    // shape. Padding comes after clickable, so the padded area is tappable too.
    Box(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(SpawnRadius.chip))
            .background(if (selected) colors.surfaceRaised else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon and the text both use the tab label. The icon's description repeats the
            // visible label for accessibility.
            Icon(
                imageVector = vector,
                contentDescription = tab.label,
                modifier = Modifier.size(17.dp),
                tint = if (selected) colors.textPrimary else colors.textMuted,
            )
            Text(
                text = tab.label,
                color = if (selected) colors.textPrimary else colors.textMuted,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                softWrap = false,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
            // Zero or negative counts draw no badge.
            if (badgeCount > 0) {
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(if (danger) colors.danger else colors.warning)
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Counts above 99 are capped. 150 shows "99+", 99 shows "99". The tnum feature
                    // uses tabular digits, so badge width does not jitter as the count changes.
                    Text(
                        text = if (badgeCount > 99) "99+" else badgeCount.toString(),
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum", lineHeight = 14.sp),
                    )
                }
            }
        }
    }
}

/**
 * Landscape rail of two 52dp items stacked at the top of a 64dp column. It adds status-bar padding
 * because the parent row pads only the cutout and navigation bar. The master item never uses the
 * danger color. The overview item does when overviewDanger is set.
 */
@Composable
private fun LandscapeNavRail(
    tab: SpawnTab,
    masterBadge: Int,
    overviewBadge: Int,
    overviewDanger: Boolean,
    onSelect: (SpawnTab) -> Unit,
) {
    val colors = SpawnThemeTokens.colors

    // The fixed 64dp width is what the main column's weight(1f) subtracts from.
    Column(
        Modifier
            .width(64.dp)
            .fillMaxHeight()
            .background(colors.canvas)
            .statusBarsPadding()
            .padding(horizontal = 6.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        RailNavItem(
            tab = SpawnTab.MASTER,
            vector = SpawnIcons.command,
            selected = tab == SpawnTab.MASTER,
            badgeCount = masterBadge,
            danger = false,
            onClick = { onSelect(SpawnTab.MASTER) },
        )
        RailNavItem(
            tab = SpawnTab.OVERVIEW,
            vector = SpawnIcons.featureGraph,
            selected = tab == SpawnTab.OVERVIEW,
            badgeCount = overviewBadge,
            danger = overviewDanger,
            onClick = { onSelect(SpawnTab.OVERVIEW) },
        )
    }
}

/**
 * One rail item: an icon with an optional corner dot, and a label below. Unlike the dock pill, the
 * dot carries no number. A count of 5 or 500 draws the same 7dp dot, colored by danger.
 */
@Composable
private fun RailNavItem(
    tab: SpawnTab,
    vector: ImageVector,
    selected: Boolean,
    badgeCount: Int,
    danger: Boolean,
    onClick: () -> Unit,
) {
    val colors = SpawnThemeTokens.colors
    // The fixed 52dp square is the whole tappable area. Clip comes before clickable, so the ripple
    // stays inside the rounded corners.
    Box(
        Modifier
            .size(52.dp)
            .clip(RoundedCornerShape(SpawnRadius.nestedCard))
            .background(if (selected) colors.surfaceRaised else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // This inner Box sizes to the icon, so the TopEnd dot sits on the icon's corner rather
            // than the item's corner.
            Box(contentAlignment = Alignment.TopStart) {
                Icon(
                    vector,
                    contentDescription = tab.label,
                    tint = if (selected) colors.textPrimary else colors.textMuted,
                    modifier = Modifier.size(20.dp),
                )
                if (badgeCount > 0) {
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(if (danger) colors.danger else colors.warning),
                    )
                }
            }
            Text(
                text = tab.label,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp, lineHeight = 14.sp),
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                color = if (selected) colors.textPrimary else colors.textMuted,
            )
        }
    }
}

/**
 * Welcome view for an unconnected app. It shows scan status, then up to four discovered servers, a
 * main QR-scan button and two text actions. It holds no state. Every action is passed up through a
 * callback, and a tapped server is reported as is whatever its auth state. The title, spinner and
 * icon tint switch on state.scanning.
 */
@Composable
fun SmartWelcomeView(
    state: DiscoveryState,
    statusFallback: String?,
    onQrScan: () -> Unit,
    onRescan: () -> Unit,
    onServerClick: (DiscoveredServer) -> Unit,
    onManualConfig: () -> Unit,
) {
    val colors = SpawnThemeTokens.colors
    // Arrangement.Center puts the whole group in the middle of the screen height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 雷达图标（扫描中带一点强调色）
        Icon(
            imageVector = SpawnIcons.radar,
            contentDescription = null,
            modifier = Modifier.size(34.dp),
            tint = if (state.scanning) colors.accent else colors.textMuted,
        )
        Spacer(Modifier.height(14.dp))

        // 标题 + 状态
        Text(
            if (state.scanning) "正在自动寻找 Spawn 主控…" else "等待连接 Spawn",
            color = colors.textPrimary,
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(6.dp))
        // Resolution order: the discovery status text, then the caller's fallback, then a fixed
        // hint. When the first two are null, the hint shows.
        Text(
            state.statusText ?: statusFallback ?: "确保手机与宿主机在同一网络，或扫码一键配对",
            color = colors.textMuted,
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(20.dp))

        // 扫描中：一个细环形加载
        if (state.scanning) {
            // Drawn only while scanning. Its spacer goes with it, so the layout closes up when
            // scanning stops.
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = colors.accent,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.height(18.dp))
        }

        // 自动发现到的实例（最多显示 4 个）
        if (state.servers.isNotEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Servers past the fourth are not drawn and cannot be tapped from this view.
                state.servers.take(4).forEach { server ->
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .clickable { onServerClick(server) },
                        shape = RoundedCornerShape(14.dp),
                        color = colors.surface,
                    ) {
                        // A tap anywhere on the card reports the server, because the clickable
                        // sits on the Surface.
                        Row(
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // 认证状态指示点：就绪为绿色，否则为警告色
                            Box(
                                modifier = Modifier
                                    .size(7.dp)
                                    .clip(CircleShape)
                                    .background(
                                        if (server.authState == DiscoveryAuthState.READY) colors.success else colors.warning,
                                    ),
                            )
                            // weight(1f) lets the name and address fill the middle, so the action
                            // label at the end keeps its full width.
                            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                                Text(server.name, color = colors.textPrimary, style = MaterialTheme.typography.titleSmall)
                                // Limited to one line with an ellipsis, so a long base URL does
                                // not change the card height.
                                Text(
                                    "${server.source.label} · ${server.baseUrl}",
                                    color = colors.textMuted,
                                    style = monoTextStyle,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            // Only the label changes with the auth state. The same onServerClick
                            // is called for a READY server and for one that needs a token.
                            Text(
                                if (server.authState == DiscoveryAuthState.READY) "连接 →" else "填 Token",
                                color = colors.accent,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                }
            }
            // Placed inside the if, so this gap exists only when servers are listed.
            Spacer(Modifier.height(18.dp))
        }

        // 主操作：扫码
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(999.dp))
                .clickable { onQrScan() },
            shape = RoundedCornerShape(999.dp),
            color = colors.primaryAction,
        ) {
            // spacedBy with CenterHorizontally both spaces the icon and text and centres them in
            // the full-width pill.
            Row(
                modifier = Modifier.padding(vertical = 13.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = SpawnIcons.qrScan,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.onPrimaryAction,
                )
                // The text and the icon share onPrimaryAction, so both contrast with the
                // primaryAction fill.
                Text("扫码一键连接", color = colors.onPrimaryAction, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            }
        }

        Spacer(Modifier.height(10.dp))

        // 次要操作：文字链接
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Clip, then clickable, then padding makes the ripple rounded and the whole padded
            // area tappable. The second link uses the same order.
            Text(
                text = "重新扫描",
                color = colors.accent,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable { onRescan() }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            )
            Text(
                text = "手动配置地址",
                color = colors.textSecondary,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable { onManualConfig() }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            )
        }
    }
}

// Asks the user to confirm connecting to the node described by a pairing payload.
@Composable
private fun PairingConfirmDialog(
    payload: PairingPayload,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Takes its colors from theme tokens rather than the dialog defaults, matching the rest of the
    // app.
    val colors = SpawnThemeTokens.colors
    // onDismissRequest fires on back or an outside tap and goes to the same onDismiss as the
    // cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("连接到 Spawn 节点？", color = colors.textPrimary) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(payload.name, style = MaterialTheme.typography.titleSmall, color = colors.textPrimary)
                Text(payload.baseUrl, style = monoTextStyle, color = colors.textSecondary)
                // This line only notes that the payload carries a credential. The token itself is
                // never shown.
                if (payload.token.isNotEmpty()) {
                    Text("包含 Bearer 鉴权凭证", style = monoTextStyle, color = colors.success)
                }
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { ConnectButtonLabel(colors)(this) } },
        dismissButton = { TextButton(onClick = onDismiss) { CancelButtonLabel(colors)(this) } },
        containerColor = colors.surface,
    )
}
