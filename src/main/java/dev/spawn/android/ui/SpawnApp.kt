package dev.spawn.android.ui

import android.content.res.Configuration
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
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
import dev.spawn.android.ui.components.TopStatusBar
import dev.spawn.android.ui.overview.OverviewSection
import dev.spawn.android.ui.theme.SpawnThemeTokens
import dev.spawn.android.ui.theme.SpawnTheme
import kotlinx.coroutines.delay

@Composable
fun SpawnApp(viewModel: SpawnViewModel) {
    val settings by viewModel.settings.collectAsState()
    val liveStatus by viewModel.liveStatus.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val fleetState by viewModel.fleet.collectAsState()
    val masterSession by viewModel.masterSession.collectAsState()
    val masterCommands by viewModel.masterCommands.collectAsState()
    val masterPaneState by viewModel.masterPane.collectAsState()
    val digestState by viewModel.digest.collectAsState()
    val attentionState by viewModel.attention.collectAsState()
    val featuresState by viewModel.features.collectAsState()
    val nodesState by viewModel.nodes.collectAsState()
    val briefingState by viewModel.briefing.collectAsState()
    val missionsState by viewModel.missionCatalog.collectAsState()
    val alertsState by viewModel.openAlerts.collectAsState()
    val telemetryState by viewModel.telemetryHistory.collectAsState()
    val writeProbeState by viewModel.writeProbe.collectAsState()
    val outboxState by viewModel.outbox.collectAsState()
    val receiptsState by viewModel.receipts.collectAsState()
    val subAgentInspectState by viewModel.subAgentInspect.collectAsState()
    val discoveryState by viewModel.discovery.collectAsState()
    val autoConnectNotice by viewModel.autoConnectNotice.collectAsState()
    val incomingPairingPayload by viewModel.incomingPairing.collectAsState()

    // The Master tab is shown first. The selected tab and the flags below are restored after
    // recreation.
    var currentTab by rememberSaveable { mutableStateOf(SpawnTab.MASTER) }
    var overviewSection by rememberSaveable { mutableStateOf(OverviewSection.FEATURES) }
    var showConnectSheet by rememberSaveable { mutableStateOf(false) }
    var showScannerDialog by rememberSaveable { mutableStateOf(false) }

    // These are held with remember rather than rememberSaveable, so a pending scan target and
    // scanned token are dropped when the activity is recreated, while the flags above are
    // restored.
    var scanTargetServerForToken by remember { mutableStateOf<DiscoveredServer?>(null) }
    var pairedScanToken by remember { mutableStateOf<Pair<String, String>?>(null) }

    // The prompt is paired with a unique key. It stays set until the Master tab reports it
    // consumed.
    var masterPrefillDraft by remember { mutableStateOf<Pair<Long, String>?>(null) }
    // The focused mission survives recreation and is cleared once Overview consumes it.
    var focusedMissionId by rememberSaveable { mutableStateOf<Long?>(null) }

    fun requestMasterPrefill(prompt: String) {
        // A fresh nanoTime key makes each request a new, unequal value, so asking for the same
        // prompt twice still reaches the Master tab as a change.
        masterPrefillDraft = System.nanoTime() to prompt
        currentTab = SpawnTab.MASTER
    }

    // A null id leaves any earlier focused mission in place. The Features section and Overview tab
    // are still selected.
    fun openMissionInOverview(missionId: Long?) {
        if (missionId != null) {
            focusedMissionId = missionId
        }
        overviewSection = OverviewSection.FEATURES
        currentTab = SpawnTab.OVERVIEW
    }

    val config = LocalConfiguration.current
    // Wide layout applies in any landscape orientation, or in portrait at 640 dp or wider. For
    // example, a portrait tablet 800 dp wide gets the nav rail.
    val isLandscapeWide = config.orientation == Configuration.ORIENTATION_LANDSCAPE || config.screenWidthDp >= 640

    // Keyed on the notice, so a new notice restarts the 4.5 s timer and the old one is cancelled;
    // a null notice cancels any pending dismiss.
    LaunchedEffect(autoConnectNotice) {
        if (autoConnectNotice != null) {
            delay(4500)
            viewModel.dismissAutoConnectNotice()
        }
    }

    SpawnTheme(mode = settings.themeMode) {
        val tokens = SpawnThemeTokens.colors

        // Nodes that are not live or are draining battery
        val degradedNodesCount = (nodesState.data ?: emptyList()).count { it.state != NodeState.LIVE || it.lowBatteryDrain }
        // The badge appears only for LOST nodes or battery drain. The count above also includes
        // any other non-LIVE state.
        val showNodesBadge = (nodesState.data ?: emptyList()).any { it.state == NodeState.LOST || it.lowBatteryDrain }

        // A non-zero bottom keyboard inset means the keyboard is showing. The bottom bar receives
        // this flag.
        val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
        // No data yet, not live and the last fleet load failed
        val showOfflineSplash = fleetState.data == null && featuresState.data == null && nodesState.data == null && liveStatus.state != LiveState.LIVE && !fleetState.loading && fleetState.error != null

        val mainContentLambda: @Composable (Modifier) -> Unit = { modifier ->
            Box(modifier = modifier.fillMaxSize().background(tokens.canvas)) {
                if (autoConnectNotice != null) {
                    Text(
                        text = autoConnectNotice!!,
                        style = SpawnThemeTokens.typography.loData,
                        color = tokens.live,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 4.dp)
                            .background(tokens.surface)
                            .padding(8.dp)
                    )
                }
                // Fade in and fade out both take 240 ms.
                AnimatedVisibility(
                    visible = showOfflineSplash,
                    enter = fadeIn(tween(240)),
                    exit = fadeOut(tween(240)),
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Both splash actions open the same screens as the top bar, and the scanner
                    // opens with no target server.
                    BrandedSplash(
                        discovery = discoveryState,
                        onOpenConnectSheet = { showConnectSheet = true },
                        onOpenTokenScanner = {
                            scanTargetServerForToken = null
                            showScannerDialog = true
                        }
                    )
                }

                // Tab content is not composed while the splash is showing. Only the splash is laid
                // out in that state.
                if (!showOfflineSplash) {
                    // Tabs slide by their position in this list. For example, OVERVIEW to NODES
                    // (index 0 to 2) brings the new tab in from the right and pushes the old one
                    // out to the left, and NODES to MASTER goes the other way.
                    AnimatedContent(
                        modifier = Modifier.fillMaxSize(),
                        targetState = currentTab,
                        transitionSpec = {
                            val order = listOf(SpawnTab.OVERVIEW, SpawnTab.MASTER, SpawnTab.NODES, SpawnTab.ALERTS)
                            val initIdx = order.indexOf(initialState)
                            val targetIdx = order.indexOf(targetState)
                            if (targetIdx > initIdx) {
                                (slideInHorizontally(tween(240)) { it } + fadeIn()).togetherWith(slideOutHorizontally(tween(240)) { -it } + fadeOut())
                            } else {
                                (slideInHorizontally(tween(240)) { -it } + fadeIn()).togetherWith(slideOutHorizontally(tween(240)) { it } + fadeOut())
                            }
                        },
                        label = "SpawnTabTransition"
                    ) { tab ->
                        when (tab) {
                            // Index 1 in the slide order, between Overview and Nodes.
                            SpawnTab.MASTER -> MasterTab(
                                masterSession = masterSession,
                                commands = masterCommands,
                                paneState = masterPaneState,
                                attentionState = attentionState,
                                isLandscapeWide = isLandscapeWide,
                                liveAgentCount = (fleetState.data?.agents ?: emptyList()).count {
                                    // An agent counts as live when its state is exactly "worker"
                                    // or its upper-case state contains "RUNNING".
                                    it.state == "worker" || it.stateUpper.contains("RUNNING")
                                },
                                draftPrefill = masterPrefillDraft,
                                onPrefillConsumed = { masterPrefillDraft = null },
                                onOpenMission = { openMissionInOverview(it) },
                                onOpenFleetAgent = { null },
                                onApprovePane = { null },
                                onDenyPane = { null },
                                onMintSignedCommand = { id, app, text, botId, label -> viewModel.mintSignedCommand(id, app, text, botId, label) },
                                onDeliverWsFrame = { viewModel.pushWsFrame(it) },
                                onImportFinalReceipt = { scope, branch, finalReceipt, status, label, wtl ->
                                    viewModel.importFinalReceipt(scope, branch, finalReceipt, status, label, wtl)
                                }
                            )
                            SpawnTab.OVERVIEW -> OverviewTab(
                                fleetState = fleetState,
                                digestState = digestState,
                                featuresState = featuresState,
                                briefingState = briefingState,
                                missionsState = missionsState,
                                writeProbeState = writeProbeState,
                                outboxState = outboxState,
                                receiptsState = receiptsState,
                                isRefreshing = isRefreshing,
                                isLandscapeWide = isLandscapeWide,
                                overviewSection = overviewSection,
                                onSelectSection = { overviewSection = it },
                                onRefresh = {
                                    viewModel.refresh()
                                    viewModel.refreshBriefing()
                                    viewModel.refreshMissions()
                                },
                                initialFocusedMissionId = focusedMissionId,
                                onConsumeFocusedMission = { focusedMissionId = null },
                                onOpenFleetAgent = { null },
                                onPrefillMasterShell = { requestMasterPrefill(it) },
                                onApproveWrite = { viewModel.approveWrite(it) },
                                onCancelWrite = { viewModel.cancelWrite(it) },
                                onDiscardWrite = { viewModel.discardWrite(it) }
                            )
                            SpawnTab.NODES -> NodesTab(
                                fleetState = fleetState,
                                nodesState = nodesState,
                                outboxState = outboxState,
                                receiptsState = receiptsState,
                                powerNote = null,
                                onIssuePairPayload = { viewModel.issuePairingPayload() },
                                onKickOutbox = { viewModel.drainOutboxKick() }
                            )
                            SpawnTab.ALERTS -> AlertsTab(
                                alertsState = alertsState,
                                telemetryState = telemetryState
                            )
                        }
                    }
                }
            }
        }

        // The wide layout pads for the display cutout and navigation bars itself, and pads only
        // the content column for the keyboard, so the rail stays put when the keyboard opens.
        if (isLandscapeWide) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .background(tokens.canvas)
                    .displayCutoutPadding()
                    .navigationBarsPadding()
            ) {
                LandscapeNavRail(
                    tab = currentTab,
                    outboxCount = outboxState.size,
                    activeNodesCount = degradedNodesCount,
                    hasNodeWarnings = showNodesBadge,
                    onTabSelected = { currentTab = it }
                )
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .imePadding()
                ) {
                    TopStatusBar(
                        profile = settings.activeProfile,
                        liveStatus = liveStatus,
                        isRefreshing = isRefreshing,
                        onOpenConnectSheet = { showConnectSheet = true },
                        onOpenTokenScanner = {
                            scanTargetServerForToken = null
                            showScannerDialog = true
                        }
                    )
                    // The weight gives the tab content all the height left under the status bar.
                    mainContentLambda(Modifier.weight(1f).fillMaxWidth())
                }
            }
        } else {
            // Zero content insets stop Scaffold from adding system bar padding to the content.
            // Only the top and bottom bar heights arrive in padding.
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                topBar = {
                    TopStatusBar(
                        profile = settings.activeProfile,
                        liveStatus = liveStatus,
                        isRefreshing = isRefreshing,
                        onOpenConnectSheet = { showConnectSheet = true },
                        onOpenTokenScanner = {
                            scanTargetServerForToken = null
                            showScannerDialog = true
                        }
                    )
                },
                bottomBar = {
                    SpawnBottomBar(
                        imeVisible = imeVisible,
                        activeNodesCount = degradedNodesCount,
                        hasNodeWarnings = showNodesBadge,
                        currentTab = currentTab,
                        outboxCount = outboxState.size,
                        onTabSelected = { currentTab = it }
                    )
                },
                containerColor = tokens.canvas,
                contentWindowInsets = WindowInsets(0, 0, 0, 0)
            ) { padding ->
                mainContentLambda(Modifier.padding(padding))
            }
        }

        // Floating or Modal Overlays
        if (showConnectSheet) {
            SmartConnectSheet(
                settingsMsg = settings,
                statusMsg = liveStatus,
                discovery = discoveryState,
                scannedToken = pairedScanToken,
                onClearScannedToken = { pairedScanToken = null },
                onStartDiscovery = { viewModel.startDiscovery(true) },
                onOpenTokenScanner = {
                    scanTargetServerForToken = null
                    showScannerDialog = true
                },
                onQueryTokenScanner = { server ->
                    scanTargetServerForToken = server
                    showScannerDialog = true
                },
                onSaveAndConnectManual = { server, resolvedToken ->
                    var finalToken = resolvedToken
                    if (finalToken.isEmpty() && server.savedProfileId == null) {
                        // Fall back to the token of the profile matching the saved profile id
                        finalToken = settings.profiles.find { it.id == server.savedProfileId }?.token ?: ""
                    }
                    if (finalToken.isNotEmpty() || server.savedProfileId == null) {
                        // A non-empty token or an unsaved server creates and selects a profile
                        // with that token. A saved server with no token only reselects its stored
                        // profile.
                        viewModel.saveAndSelectProfile(server.name, server.baseUrl, finalToken)
                    } else {
                        viewModel.selectProfile(server.savedProfileId)
                    }
                },
                onConfirmPairing = { payload -> viewModel.connectFromPairing(payload) },
                onSelectProfile = viewModel::selectProfile,
                onSaveProfile = viewModel::saveAndSelectProfile,
                onDeleteProfile = viewModel::deleteProfile,
                onConnectServer = viewModel::connectToBaseUrl,
                onUpdateProfile = viewModel::updateProfile,
                onStopDiscovery = viewModel::stopDiscovery,
                onDismiss = { showConnectSheet = false }
            )
        }

        if (showScannerDialog) {
            // A null target means the scan came from the top bar, splash or sheet without a
            // server. A non-null target labels the dialog and ties the scanned token to that
            // server.
            val serverNameLabel = scanTargetServerForToken?.name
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
                        // connect sheet as scannedToken until the sheet clears it. With no target
                        // server, a scanned auth token only closes the dialog.
                        pairedScanToken = scanTargetServerForToken!!.baseUrl to token
                        scanTargetServerForToken = null
                    }
                },
                onDismiss = {
                    showScannerDialog = false
                    scanTargetServerForToken = null
                }
            )
        }

        if (incomingPairingPayload != null) {
            // The payload is copied to a local so the confirm lambda captures this exact payload.
            val payload = incomingPairingPayload!!
            PairingConfirmDialog(
                payload = payload,
                onConfirm = { viewModel.connectFromPairing(payload) },
                onDismiss = { viewModel.clearIncomingPairing() }
            )
        }

        if (subAgentInspectState != null) {
            val inspectTarget = subAgentInspectState!!
            // This is null when no fleet data is loaded or no agent has the inspected session id.
            // The sheet still opens in that case.
            val agentDetail = fleetState.data?.agents?.firstOrNull { it.sessionId == inspectTarget.sessionId }
            SubAgentReadOnlySheet(
                inspect = inspectTarget,
                agentSource = agentDetail,
                onClose = viewModel::closeSubAgentInspect,
                onRefresh = viewModel::refreshSubAgentInspect
            )
        }
    }
}
