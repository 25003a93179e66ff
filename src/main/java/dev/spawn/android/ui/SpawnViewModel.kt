/*
 * Passes the repository's state flows straight to the UI and forwards every user action to a
 * single SpawnRepository built from the application context, holding no state of its own. Screens
 * collect the exposed StateFlows and call the plain methods, which return at once. testConnection
 * instead suspends until the repository answers. The repository is started in init and closed in
 * onCleared, so its running work lasts exactly as long as this ViewModel.
 */
package dev.spawn.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import dev.spawn.android.data.discovery.DiscoveryState
import dev.spawn.android.data.discovery.PairingPayload
import dev.spawn.android.data.model.AppSettings
import dev.spawn.android.data.model.AttentionSnapshot
import dev.spawn.android.data.model.DigestSnapshot
import dev.spawn.android.data.model.ExecutiveBriefing
import dev.spawn.android.data.model.FeatureMap
import dev.spawn.android.data.model.FleetBoard
import dev.spawn.android.data.model.LiveStatus
import dev.spawn.android.data.model.MasterMode
import dev.spawn.android.data.model.MasterReceipt
import dev.spawn.android.data.model.MissionRecord
import dev.spawn.android.data.model.NodeRow
import dev.spawn.android.data.model.OpenAlertRow
import dev.spawn.android.data.model.OutboxEntry
import dev.spawn.android.data.model.SessionCommand
import dev.spawn.android.data.model.SessionDetail
import dev.spawn.android.data.model.SessionPane
import dev.spawn.android.data.model.ThemeMode
import dev.spawn.android.data.model.WriteProbeState
import dev.spawn.android.data.network.ConnectionTestResult
import dev.spawn.android.data.repository.SpawnRepository
import dev.spawn.android.data.repository.SubAgentInspectState
import dev.spawn.android.data.repository.TelemetryHistory
import dev.spawn.android.data.repository.UiResource
import kotlinx.coroutines.flow.StateFlow

class SpawnViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Built from the application context rather than an Activity context, so the repository does
     * not keep a destroyed screen alive for the life of the ViewModel.
     */
    private val repository = SpawnRepository(application.applicationContext)

    /**
     * Each flow below is read from the repository once, when the ViewModel is constructed. This
     * class only exposes them and never emits into them itself.
     */
    val settings: StateFlow<AppSettings> = repository.settings
    val liveStatus: StateFlow<LiveStatus> = repository.liveStatus
    val isRefreshing: StateFlow<Boolean> = repository.isRefreshing
    val fleet: StateFlow<UiResource<FleetBoard>> = repository.fleet
    val masterSession: StateFlow<UiResource<SessionDetail>> = repository.masterSession
    val masterCommands: StateFlow<UiResource<List<SessionCommand>>> = repository.masterCommands
    val masterPane: StateFlow<UiResource<SessionPane>> = repository.masterPane
    val digest: StateFlow<UiResource<DigestSnapshot>> = repository.digest
    val attention: StateFlow<UiResource<AttentionSnapshot>> = repository.attention
    val features: StateFlow<UiResource<FeatureMap>> = repository.features
    val nodes: StateFlow<UiResource<List<NodeRow>>> = repository.nodes
    val briefing: StateFlow<UiResource<ExecutiveBriefing>> = repository.briefing
    val missionCatalog: StateFlow<UiResource<List<MissionRecord>>> = repository.missionCatalog
    val openAlerts: StateFlow<UiResource<List<OpenAlertRow>>> = repository.openAlerts
    val writeProbe: StateFlow<WriteProbeState> = repository.writeProbe
    val outbox: StateFlow<List<OutboxEntry>> = repository.outbox
    val receipts: StateFlow<List<MasterReceipt>> = repository.receipts
    // null while the read-only sheet is closed.
    val subAgentInspect: StateFlow<SubAgentInspectState?> = repository.subAgentInspect
    val discovery: StateFlow<DiscoveryState> = repository.discovery
    val autoConnectNotice: StateFlow<String?> = repository.autoConnectNotice
    val incomingPairing: StateFlow<PairingPayload?> = repository.incomingPairing
    val telemetryHistory: StateFlow<TelemetryHistory> = repository.telemetryHistory

    /**
     * Starting here means the repository can begin updating its flows before any screen collects
     * them. The close call in onCleared is the matching end of this start.
     */
    init {
        repository.start()
    }

    fun onForegroundChanged(isForeground: Boolean) {
        repository.onForegroundChanged(isForeground)
    }

    fun manualRefresh() {
        repository.manualRefresh()
    }

    fun selectProfile(profileId: String) {
        repository.selectProfile(profileId)
    }

    fun saveAndSelectProfile(name: String, baseUrl: String, token: String) {
        repository.saveAndSelectProfile(name, baseUrl, token)
    }

    fun deleteProfile(profileId: String) {
        repository.deleteProfile(profileId)
    }

    fun setThemeMode(mode: ThemeMode) {
        repository.setThemeMode(mode)
    }

    /**
     * This is the only suspending action in the class, so callers need a coroutine scope. The base
     * URL and token are passed directly instead of being taken from a saved profile.
     */
    suspend fun testConnection(baseUrl: String, token: String): ConnectionTestResult {
        return repository.testConnection(baseUrl, token)
    }

    // ---- 发现 + 配对入口 ----

    fun startDiscovery(includeLanScan: Boolean = true) {
        // Because includeLanScan defaults to true, a call with no argument asks the repository to
        // include the LAN scan.
        repository.startDiscovery(includeLanScan)
    }

    fun stopDiscovery() {
        repository.stopDiscovery()
    }

    fun dismissAutoConnectNotice() {
        repository.dismissAutoConnectNotice()
    }

    /**
     * Returns the repository's Boolean result unchanged. What true or false means is decided
     * there, not here.
     */
    fun onIncomingPairingUri(raw: String): Boolean = repository.onIncomingPairingUri(raw)

    fun clearIncomingPairing() {
        repository.clearIncomingPairing()
    }

    fun connectFromPairing(payload: PairingPayload) {
        repository.connectFromPairing(payload)
    }

    fun retryWriteProbe() {
        repository.retryWriteProbe()
    }

    fun sendMasterMessage(text: String, mode: MasterMode) {
        repository.sendMasterMessage(text, mode)
    }

    /**
     * Entries are addressed by the string key alone. Retry, discard and dismissReceipt pass that
     * key through untouched.
     */
    fun retryOutboxEntry(key: String) {
        repository.retryOutboxEntry(key)
    }

    fun discardOutboxEntry(key: String) {
        repository.discardOutboxEntry(key)
    }

    fun dismissReceipt(key: String) {
        repository.dismissReceipt(key)
    }

    /**
     * Opening sets subAgentInspect to a non-null state. Refresh works on whatever is open, and
     * close clears it back to null.
     */
    fun openSubAgentReadOnly(sessionId: String) {
        repository.openSubAgentReadOnly(sessionId)
    }

    fun refreshSubAgentReadOnly() {
        repository.refreshSubAgentReadOnly()
    }

    fun closeSubAgentReadOnly() {
        repository.closeSubAgentReadOnly()
    }

    override fun onCleared() {
        // The repository is closed before the superclass teardown runs, so its work ends while
        // this ViewModel is still intact.
        repository.close()
        super.onCleared()
    }
}
