/*
 * Lays out the app's main column: an auto-connect notice that fades in and out above a body
 * showing either the offline welcome view or the screen for the current tab. SpawnAppMainContent
 * keeps the State and MutableState holders and callbacks it is built with, and invoke reads their
 * values during composition, so a change to any holder it reads recomposes the affected part. User
 * actions flow back by writing to the MutableState holders (tab, Overview section, scanner,
 * connect sheet, prefill, focused mission) or by calling the viewModel through the small ref
 * objects. Taps on discovered servers in the welcome view go through onServerSelected.
 */
package dev.spawn.android.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.spawn.android.data.discovery.DiscoveredServer
import dev.spawn.android.data.discovery.DiscoveryAuthState
import dev.spawn.android.data.discovery.DiscoveryState
import dev.spawn.android.data.model.AttentionSnapshot
import dev.spawn.android.data.model.DigestSnapshot
import dev.spawn.android.data.model.ExecutiveBriefing
import dev.spawn.android.data.model.FeatureMap
import dev.spawn.android.data.model.FleetBoard
import dev.spawn.android.data.model.MasterReceipt
import dev.spawn.android.data.model.MissionRecord
import dev.spawn.android.data.model.NodeRow
import dev.spawn.android.data.model.OpenAlertRow
import dev.spawn.android.data.model.OutboxEntry
import dev.spawn.android.data.model.SessionCommand
import dev.spawn.android.data.model.SessionDetail
import dev.spawn.android.data.model.SessionPane
import dev.spawn.android.data.model.WriteProbeState
import dev.spawn.android.data.repository.TelemetryHistory
import dev.spawn.android.data.repository.UiResource
import dev.spawn.android.ui.master.MasterScreen
import dev.spawn.android.ui.overview.OverviewScreen
import dev.spawn.android.ui.overview.OverviewSection
import dev.spawn.android.ui.theme.SpawnColors

// Main content of SpawnApp: the auto-connect notice above either the offline
// welcome view or the body of the current tab. All states and the viewModel
// are owned by SpawnApp and passed in.
class SpawnAppMainContent(
    private val autoConnectNotice: State<String?>,
    private val colors: SpawnColors,
    private val viewModel: SpawnViewModel,
    private val showOfflineWelcome: Boolean,
    private val showScanner: MutableState<Boolean>,
    private val showConnectSheet: MutableState<Boolean>,
    private val isLandscapeWide: Boolean,
    private val overviewSection: MutableState<OverviewSection>,
    private val currentTab: MutableState<SpawnTab>,
    private val openMissionInOverview: (Long?) -> Unit,
    private val requestMasterPrefill: (String) -> Unit,
    private val nodeAlerts: Int,
    private val nodeAlertSevere: Boolean,
    private val focusedMissionId: MutableState<Long?>,
    private val discovery: State<DiscoveryState>,
    private val fleet: State<UiResource<FleetBoard>>,
    private val tokenScannerTarget: MutableState<DiscoveredServer?>,
    private val nodes: State<UiResource<List<NodeRow>>>,
    private val masterSession: State<UiResource<SessionDetail>>,
    private val masterCommands: State<UiResource<List<SessionCommand>>>,
    private val masterPane: State<UiResource<SessionPane>>,
    private val digest: State<UiResource<DigestSnapshot>>,
    private val attention: State<UiResource<AttentionSnapshot>>,
    private val briefing: State<UiResource<ExecutiveBriefing>>,
    private val missionCatalog: State<UiResource<List<MissionRecord>>>,
    private val writeProbe: State<WriteProbeState>,
    private val outbox: State<List<OutboxEntry>>,
    private val receipts: State<List<MasterReceipt>>,
    private val isRefreshing: State<Boolean>,
    private val masterPrefill: MutableState<Pair<Long, String>?>,
    private val features: State<UiResource<FeatureMap>>,
    private val openAlerts: State<UiResource<List<OpenAlertRow>>>,
    private val telemetryHistory: State<TelemetryHistory>,
) {
    // Picks one of three actions for a tapped server. It takes the model and the flag to set as
    // parameters instead of using the fields; invoke passes viewModel and showConnectSheet, so
    // state here is the Connect sheet flag. Nothing is returned; the effect is either a state
    // write or a viewModel call.
    private fun onServerSelected(model: SpawnViewModel, state: MutableState<Boolean>, srv: DiscoveredServer) {
    // The branch order sets precedence: the token check comes before the saved-profile check. A
    // server that has savedProfileId 5 but is in NEEDS_TOKEN opens the Connect sheet and does not
    // select profile 5. Only a server that needs no token and has no saved profile is saved as a
    // new one.
    if (srv.authState == DiscoveryAuthState.NEEDS_TOKEN) {
        // The server needs a token first: open the Connect sheet.
            state.value = true
    } else if (srv.savedProfileId != null) {
        // This host is already in the user's profiles → reconnect
        // through its saved profile.
            model.selectProfile(srv.savedProfileId)
    } else {
        // Unknown host: save it as a new profile with an empty token
        // and select it.
            model.saveAndSelectProfile(srv.name, srv.baseUrl, "")
    }
}

    // As an operator, invoke lets a caller use an instance like a composable function, for example
    // content(modifier). It must run inside a composition. contentModifier is applied only to the
    // outer Column; the inner padding and weight modifiers are fixed here.
    @Composable
    operator fun invoke(contentModifier: Modifier) {
                    // Modifier.weight on the Box below is only available inside this Column's
                    // scope. Top arrangement keeps the notice first, and the weighted Box takes
                    // whatever height the notice leaves. When no notice shows, the Box gets the
                    // whole column.
                    Column(
                        modifier = contentModifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Auto-connect notice, faded in while one is set.
                        AnimatedVisibility(
                            visible = autoConnectNotice.value != null,
                            modifier = Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 4.dp),
                            enter = fadeIn(),
                            exit = fadeOut(),
                        ) {
                            // The State holder itself is passed, not its value, so the notice
                            // content reads the text on its own. AnimatedVisibility keeps this
                            // content composed while the exit fade runs. At that point
                            // autoConnectNotice.value has already turned null, because that is
                            // what set visible to false, so the content can see a null notice.
                            AutoConnectNoticeContent(
                                autoConnectNotice = autoConnectNotice,
                                colors = colors,
                                viewModel = viewModel,
                            )
                        }
                        // The tab body fills the rest of the column, with its
                        // content anchored to the top.
                        Box(modifier = Modifier.weight(1f).fillMaxSize(), contentAlignment = Alignment.TopStart) {
                            // showOfflineWelcome is a plain Boolean fixed when the object is
                            // built, not a State. Switching between the welcome view and the tabs
                            // therefore needs a new SpawnAppMainContent built with a different
                            // value. While it is true, currentTab is never read, so the selected
                            // tab is kept unchanged for later.
                            if (showOfflineWelcome) {
                                // discovery.value is read once into a local so the welcome view
                                // gets one consistent snapshot per composition. statusFallback is
                                // the fleet resource's error, which may be null. The welcome view
                                // can reach the scanner, the LAN rescan, a server tap or the
                                // Connect sheet, and each of those only writes a flag or calls the
                                // viewModel.
                                val discoveryState = discovery.value
                                // onScanner sets tokenScannerTarget to null before it sets
                                // showScanner, so a scanner opened from here has no target server.
                                // onRescan always passes includeLanScan = true.
                                SmartWelcomeView(
                                    state = discoveryState,
                                    statusFallback = fleet.value.error,
                                    onQrScan = { tokenScannerTarget.value = null; showScanner.value = true },
                                    onRescan = { viewModel.startDiscovery(true) },
                                    onServerClick = { srv -> onServerSelected(viewModel, showConnectSheet, srv) },
                                    onManualConfig = { showConnectSheet.value = true },
                                )
                            } else {
                                // Reading currentTab.value here subscribes this Box to tab
                                // changes. A write from onNodesTab, or from any other code holding
                                // the same MutableState, recomposes the body with the other
                                // screen. Both screens read the same fleet, nodes, digest,
                                // briefing, mission catalog and refreshing states under different
                                // parameter names, so a viewModel update shows on whichever tab is
                                // visible. isLandscapeWide reaches MasterScreen as landscapeWide
                                // and OverviewScreen as wide. onOpenMissions calls
                                // openMissionInOverview with null, while onOpenMission forwards a
                                // specific mission id. The Overview callbacks use the
                                // ManualRefreshRef2 and OpenSubAgentReadOnlyRef2 objects,
                                // remembered per viewModel like the Master ones.
                                when (currentTab.value) {
                                    // Wrapping each bound reference in remember(viewModel) keeps
                                    // the same function object across recompositions. A new one is
                                    // made only when viewModel changes. onNodesTab sets the
                                    // Overview section to NODES as well as switching tabs, so the
                                    // user lands on the node list. onPrefillConsumed sets
                                    // masterPrefill back to null, so one prefill reaches
                                    // MasterScreen until it is consumed and not after.
                                    SpawnTab.MASTER -> MasterScreen(
                                        landscapeWide = isLandscapeWide,
                                        fleetResource = fleet.value,
                                        nodesResource = nodes.value,
                                        sessionResource = masterSession.value,
                                        commandsResource = masterCommands.value,
                                        paneResource = masterPane.value,
                                        digestResource = digest.value,
                                        attentionResource = attention.value,
                                        writeProbe = writeProbe.value,
                                        outbox = outbox.value,
                                        receipts = receipts.value,
                                        isRefreshing = isRefreshing.value,
                                        onSend = remember(viewModel) { SendMasterMessageRef(viewModel) },
                                        onRetryProbe = remember(viewModel) { RetryWriteProbeRef(viewModel) },
                                        onRetryOutbox = remember(viewModel) { RetryOutboxEntryRef(viewModel) },
                                        onDiscardOutbox = remember(viewModel) { DiscardOutboxEntryRef(viewModel) },
                                        onDismissReceipt = remember(viewModel) { DismissReceiptRef(viewModel) },
                                        onNodesTab = {
                                            overviewSection.value = OverviewSection.NODES
                                            currentTab.value = SpawnTab.OVERVIEW
                                        },
                                        briefing = briefing.value,
                                        missions = missionCatalog.value,
                                        prefillRequest = masterPrefill.value,
                                        onPrefillConsumed = { masterPrefill.value = null },
                                        onOpenMissions = { openMissionInOverview(null) },
                                        onOpenMission = openMissionInOverview,
                                        onAskMaster = requestMasterPrefill,
                                    )
                                    // requestMasterPrefill is passed here as onPrefillMaster and to
                                    // MasterScreen as onAskMaster. Both screens feed the same
                                    // Master prefill. onDismiss sets focusedMissionId to
                                    // null.
                                    SpawnTab.OVERVIEW -> OverviewScreen(
                                        wide = isLandscapeWide,
                                        section = overviewSection.value,
                                        onSelectSection = { overviewSection.value = it },
                                        alertCount = nodeAlerts,
                                        hasCritical = nodeAlertSevere,
                                        featuresRes = features.value,
                                        fleet = fleet.value,
                                        nodes = nodes.value,
                                        digest = digest.value,
                                        telemetryHistory = telemetryHistory.value,
                                        refreshing = isRefreshing.value,
                                        onRefresh = remember(viewModel) { ManualRefreshRef2(viewModel) },
                                        onInspectSubAgent = remember(viewModel) { OpenSubAgentReadOnlyRef2(viewModel) },
                                        briefingRes = briefing.value,
                                        missionsRes = missionCatalog.value,
                                        alertsRes = openAlerts.value,
                                        selectedId = focusedMissionId.value,
                                        onDismiss = { focusedMissionId.value = null },
                                        onPrefillMaster = requestMasterPrefill,
                                    )
                                }
                            }
                        }
                    }
    }
}
