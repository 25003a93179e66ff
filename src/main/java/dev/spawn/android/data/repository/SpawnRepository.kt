/*
 * Holds the connection and data state for the active server profile and publishes it to the UI as
 * StateFlows. Manual selection, pairing, deletion and discovery auto-connect all pass through
 * applySettingsChange, which bumps profileEpoch, resets every section, repoints the SSE client and
 * the per-server outbox file, and then reloads everything. Every loader reads the active profile,
 * fetches through the API client and publishes only while the epoch it captured is still current,
 * so results from an earlier host are dropped. Outgoing master messages are queued in the outbox,
 * then flushed; each flush becomes receipts and, if anything was sent, a Master and Fleet refresh.
 * start must be called once to begin polling, signal collection and the startup refresh, and after
 * close a later start does nothing because started stays true.
 */
package dev.spawn.android.data.repository

import android.content.Context
import dev.spawn.android.data.discovery.DiscoveredServer
import dev.spawn.android.data.discovery.DiscoveryState
import dev.spawn.android.data.discovery.PairingParser
import dev.spawn.android.data.discovery.PairingPayload
import dev.spawn.android.data.discovery.ServerDiscoveryEngine
import dev.spawn.android.data.model.AppSettings
import dev.spawn.android.data.model.AttentionSnapshot
import dev.spawn.android.data.model.DigestSnapshot
import dev.spawn.android.data.model.ExecutiveBriefing
import dev.spawn.android.data.model.FeatureMap
import dev.spawn.android.data.model.FleetBoard
import dev.spawn.android.data.model.LiveStatus
import dev.spawn.android.data.model.LiveTopic
import dev.spawn.android.data.model.MAX_MASTER_TEXT_BYTES
import dev.spawn.android.data.model.MasterCodec
import dev.spawn.android.data.model.MasterMode
import dev.spawn.android.data.model.MasterReceipt
import dev.spawn.android.data.model.MissionRecord
import dev.spawn.android.data.model.NodeRow
import dev.spawn.android.data.model.OpenAlertRow
import dev.spawn.android.data.model.OutboxEntry
import dev.spawn.android.data.model.ServerProfile
import dev.spawn.android.data.model.SessionCommand
import dev.spawn.android.data.model.SessionDetail
import dev.spawn.android.data.model.SessionPane
import dev.spawn.android.data.model.ThemeMode
import dev.spawn.android.data.model.WriteProbeState
import dev.spawn.android.data.network.ConnectionTestResult
import dev.spawn.android.data.network.SpawnApiClient
import dev.spawn.android.data.network.SpawnSseClient
import dev.spawn.android.data.storage.FileOutboxPersistence
import dev.spawn.android.data.storage.MasterOutboxStore
import dev.spawn.android.data.storage.SettingsStore
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The default scope runs on the main dispatcher with a SupervisorJob, so one failing child
 * coroutine does not cancel the others; passing api and scope in lets a caller supply its own
 * client or scope.
 */
class SpawnRepository(
    context: Context,
    internal val api: SpawnApiClient = SpawnApiClient(),
    internal val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
) {
    /**
     * Only the application context is kept, so the repository holds no reference to the Context
     * that was passed in.
     */
    private val appContext = context.applicationContext
    private val settingsStore = SettingsStore(appContext)
    /**
     * Settings are loaded synchronously here so that _settings and the initial outbox file are
     * both based on the same active profile.
     */
    private val initialSettings = settingsStore.load()
    // The outbox is filed per server URL (see outboxPersistenceFor).
    internal val outboxStore = MasterOutboxStore(outboxPersistenceFor(initialSettings.activeProfile))
    internal val sseClient = SpawnSseClient(scope)
    internal val discoveryEngine = ServerDiscoveryEngine(appContext)
    // Rolling telemetry history folded from Fleet and node refreshes; reset whenever the active profile switches.
    private val telemetryStore = TelemetryHistoryStore()

    internal val _settings = MutableStateFlow(initialSettings)
    val settings = _settings.asStateFlow()
    /**
     * The SSE client's own status flow is exposed as it is, not mirrored here.
     */
    val liveStatus: StateFlow<LiveStatus> = sseClient.status
    internal val _isRefreshing = MutableStateFlow(false)
    val isRefreshing = _isRefreshing.asStateFlow()

    /**
     * Fleet, master session, commands, digest, features and nodes start as loading; pane,
     * attention, briefing, mission catalog and open alerts start idle; applySettingsChange
     * restores exactly this split on every profile switch.
     */
    internal val _fleet = MutableStateFlow(UiResource<FleetBoard>(loading = true))
    val fleet = _fleet.asStateFlow()
    internal val _masterSession = MutableStateFlow(UiResource<SessionDetail>(loading = true))
    val masterSession = _masterSession.asStateFlow()
    internal val _masterCommands = MutableStateFlow(UiResource<List<SessionCommand>>(loading = true))
    val masterCommands = _masterCommands.asStateFlow()
    internal val _masterPane = MutableStateFlow(UiResource<SessionPane>(loading = false))
    val masterPane = _masterPane.asStateFlow()
    private val _digest = MutableStateFlow(UiResource<DigestSnapshot>(loading = true))
    val digest = _digest.asStateFlow()
    private val _attention = MutableStateFlow(UiResource<AttentionSnapshot>(loading = false))
    val attention = _attention.asStateFlow()
    private val _features = MutableStateFlow(UiResource<FeatureMap>(loading = true))
    val features = _features.asStateFlow()
    private val _nodes = MutableStateFlow(UiResource<List<NodeRow>>(loading = true))
    val nodes = _nodes.asStateFlow()
    private val _briefing = MutableStateFlow(UiResource<ExecutiveBriefing>(loading = false))
    val briefing = _briefing.asStateFlow()
    private val _missionCatalog = MutableStateFlow(UiResource<List<MissionRecord>>(loading = false))
    val missionCatalog = _missionCatalog.asStateFlow()
    private val _openAlerts = MutableStateFlow(UiResource<List<OpenAlertRow>>(loading = false))
    val openAlerts = _openAlerts.asStateFlow()
    /**
     * Starts as Checking; sendMasterMessage uses the probed maxTextBytes only in the Writable
     * state and otherwise falls back to MAX_MASTER_TEXT_BYTES.
     */
    internal val _writeProbe = MutableStateFlow<WriteProbeState>(WriteProbeState.Checking)
    val writeProbe = _writeProbe.asStateFlow()
    internal val _outbox = MutableStateFlow<List<OutboxEntry>>(emptyList())
    val outbox = _outbox.asStateFlow()
    /**
     * Newest receipts come first; flushOutbox caps the list at six, while discardOutboxEntry
     * prepends without a cap.
     */
    private val _receipts = MutableStateFlow<List<MasterReceipt>>(emptyList())
    val receipts = _receipts.asStateFlow()
    internal val _subAgentInspect = MutableStateFlow<SubAgentInspectState?>(null)
    val subAgentInspect = _subAgentInspect.asStateFlow()
    internal val _discovery = MutableStateFlow(DiscoveryState())
    val discovery = _discovery.asStateFlow()
    // An auto-selected peer to surface as a non-blocking nudge; cleared on dismiss.
    internal val _autoConnectNotice = MutableStateFlow<String?>(null)
    val autoConnectNotice = _autoConnectNotice.asStateFlow()
    // A pairing payload parsed but not yet confirmed by the user.
    private val _incomingPairing = MutableStateFlow<PairingPayload?>(null)
    val incomingPairing = _incomingPairing.asStateFlow()
    // Rolling telemetry sample history.
    private val _telemetryHistory = MutableStateFlow(TelemetryHistory())
    val telemetryHistory = _telemetryHistory.asStateFlow()

    // Incremented on every effective profile change; every loader carries its epoch and checks it
    // before publishing, so a slow load for one profile never overwrites another profile's state.
    internal val profileEpoch = AtomicLong(0L)
    /**
     * Shared by applySettingsChange and manualRefresh; each of them cancels the job already held
     * here before storing its own.
     */
    private var refreshJob: Job? = null
    private var subAgentJob: Job? = null
    /**
     * Non-null while a coalescing loop in scheduleTopicRefresh may still be running; a new loop
     * starts only when this one is no longer active.
     */
    private var debounceJob: Job? = null
    private var discoveryJob: Job? = null
    /**
     * Set on the first start and never reset, so start runs its body at most once per instance.
     */
    private var started = false
    internal var startupAutoSwitchAttempted = false
    /**
     * Filled by scheduleTopicRefresh, drained in batches by the debounce loop and cleared on every
     * effective profile switch.
     */
    private val pendingTopics = mutableSetOf<LiveTopic>()
    internal var isForegroundActive = true

    fun start() {
        if (started) return
        started = true
        // Capture the entry profile and epoch before launching anything.
        val entryProfile = _settings.value.activeProfile
        val entryEpoch = profileEpoch.get()
        // The SSE client gets the entry profile before any of the startup coroutines below are
        // launched.
        sseClient.setProfile(entryProfile)
        // The pending outbox is read in a coroutine, so outbox stays empty until that read
        // finishes; then everything loads and the outbox is flushed.
        scope.launch { syncOutbox(entryEpoch) }
        // One smart auto-connect attempt per start, only while the entry profile is still current.
        scope.launch { autoConnectAfterStart(entryEpoch) }
        scope.launch { collectSignals() }
        scope.launch { delayedStartupRefresh() }
        // Polls while in the foreground: flushes the outbox and refreshes topics every 10 s.
        scope.launch { pollPeriodically(scope) }
    }

    // Discovery pass that may auto-connect a discovered peer while the profile epoch is still [expectedEpoch].
    internal fun triggerSmartAutoConnect(expectedEpoch: Long) {
        // Smart auto-connect always includes the LAN scan and passes the epoch, which is what
        // allows autoConnectFrom to act.
        startDiscoveryInternal(includeLanScan = true, autoConnectEpoch = expectedEpoch)
    }

    fun startDiscovery(includeLanScan: Boolean = true) {
        // A user-started scan passes a null epoch, so autoConnectFrom never connects anything
        // during it.
        startDiscoveryInternal(includeLanScan, autoConnectEpoch = null)
    }

    private fun startDiscoveryInternal(includeLanScan: Boolean, autoConnectEpoch: Long?) {
        // Cancelling the previous scan keeps a single pass writing _discovery; its cancellation is
        // ignored in onFailure below.
        discoveryJob?.cancel()
        // autoConnected limits auto-connect to one connect per pass.
        val autoConnected = Ref.BooleanRef()
        discoveryJob = scope.launch {
            // Each pass starts from an empty state, so results from an earlier scan are cleared as
            // soon as a new one begins.
            _discovery.value = DiscoveryState(scanning = true)
            runCatching {
                // Every emission is published as it arrives; the engine's last one ends the scan.
                collectDiscovery(includeLanScan, autoConnectEpoch, autoConnected)
            }.onFailure { error ->
                // A cancelled scan (stopDiscovery or a newer scan) is no failure to show.
                if (error is CancellationException) return@onFailure
                // On a real failure the servers already found stay listed; a null or blank message
                // falls back to the default status text.
                _discovery.value = _discovery.value.copy(
                    scanning = false,
                    statusText = error.message?.ifBlank { null } ?: "发现失败"
                )
            }
        }
    }

    /**
     * Connects the first ready discovered server that is not saved yet, once per pass, while the
     * epoch is still [autoConnectEpoch] and the active profile is a placeholder.
     */
    internal fun autoConnectFrom(probes: List<DiscoveredServer>, autoConnectEpoch: Long?, autoConnected: Ref.BooleanRef) {
        // All three conditions must hold. Example: a pass started at epoch 3, the user then
        // selects another profile and the epoch becomes 4, so later emissions of that pass no
        // longer connect.
        if (autoConnectEpoch != null && !autoConnected.element && autoConnectEpoch == profileEpoch.get()) {
            val active = _settings.value.activeProfile
            val decision = AutoConnectPolicy.evaluate(
                probes = probes,
                activeIsDefault = active.looksLikePlaceholder || (active.token.isBlank() && active.baseUrl.isBlank()),
                availableIdentityKeys = _settings.value.profiles
                    .mapTo(linkedSetOf()) { ServerDiscoveryEngine.identityKey(it) },
                // Auto-connect never replaces a profile that already carries a token.
                activeHasConnectedHost = active.token.isNotBlank()
            )
            if (decision is AutoConnectDecision.Connect) {
                // The flag is set before saving, so later emissions in this pass cannot connect
                // again even if the save leaves URL and token unchanged and the epoch does not
                // move.
                autoConnected.element = true
                // This goes through applySettingsChange, which bumps the epoch and reloads all
                // sections for the new host.
                saveAndSelectProfile(decision.name, decision.url, decision.token)
                _autoConnectNotice.value =
                    "已自动连接 ${decision.name}（${decision.url}）。可在「连接设置」中随时更换。"
            }
        }
    }

    /**
     * Child jobs are cancelled first, then the SSE client is closed, then the scope itself.
     */
    fun close() {
        discoveryJob?.cancel()
        debounceJob?.cancel()
        refreshJob?.cancel()
        subAgentJob?.cancel()
        sseClient.close()
        // Cancelling the scope ends every launched coroutine, including the polling loop and the
        // SSE collector.
        scope.cancel()
    }

    /**
     * Only the scanning flag is cleared, so the servers found so far stay visible.
     */
    fun stopDiscovery() {
        discoveryJob?.cancel()
        _discovery.value = _discovery.value.copy(scanning = false)
    }

    fun dismissAutoConnectNotice() {
        _autoConnectNotice.value = null
    }

    /**
     * Stage an incoming pairing URI for explicit confirmation. Returns false when it cannot be parsed.
     */
    fun onIncomingPairingUri(raw: String): Boolean {
        // An unparsable URI leaves any staged payload untouched; a parsable one replaces a payload
        // that was not yet confirmed.
        val payload = PairingParser.parse(raw) ?: return false
        _incomingPairing.value = payload
        return true
    }

    fun clearIncomingPairing() {
        _incomingPairing.value = null
    }

    /** Commit a confirmed pairing payload: save it as a profile and select it. */
    fun connectFromPairing(payload: PairingPayload) {
        // The staged payload is cleared before the switch, so the confirmation prompt goes away
        // even though the save then reloads everything.
        _incomingPairing.value = null
        saveAndSelectProfile(payload.name, payload.baseUrl, payload.token)
        _autoConnectNotice.value = "已连接 ${payload.name}"
    }

    fun onForegroundChanged(isForeground: Boolean) {
        isForegroundActive = isForeground
        // The SSE client is told about both transitions, but a resync is launched only when
        // entering the foreground.
        sseClient.setForeground(isForeground)
        if (isForeground) {
            val epoch = profileEpoch.get()
            // The epoch is captured before launch: probe, refresh and flush on return. A profile
            // switch before the flush runs makes it return without sending.
            scope.launch { resyncOnForeground(epoch) }
        }
    }

    fun selectProfile(profileId: String) {
        // The store returns the new settings; applySettingsChange then decides whether anything
        // has to reload.
        applySettingsChange(settingsStore.selectProfile(_settings.value, profileId))
    }

    fun saveAndSelectProfile(
        name: String,
        baseUrl: String,
        token: String
    ) {
        applySettingsChange(
            settingsStore.saveProfileAndSelect(_settings.value, name, baseUrl, token)
        )
    }

    fun deleteProfile(profileId: String) {
        // If the store picks a different active profile after the deletion, the usual reset and
        // reload follows; otherwise only settings are republished.
        applySettingsChange(settingsStore.deleteProfile(_settings.value, profileId))
    }

    fun setThemeMode(mode: ThemeMode) {
        // A theme change bypasses applySettingsChange, so it never bumps the epoch or reloads any
        // data.
        _settings.value = settingsStore.setThemeMode(_settings.value, mode)
    }

    /**
     * Publishes the new settings, and only if the active host or token changed, invalidates all
     * in-flight work, resets all published state, and runs the reload sequence for the new host.
     */
    private fun applySettingsChange(next: AppSettings) {
        val previous = _settings.value.activeProfile
        _settings.value = next
        val target = next.activeProfile
        // Example: renaming the active profile leaves URL and token equal, so nothing reloads;
        // changing only the token counts as a switch and reloads everything.
        val changed = previous.normalizedBaseUrl() != target.normalizedBaseUrl() ||
            previous.token != target.token
        if (!changed) return

        // The epoch is bumped before any reset, so every loader still running for the old profile
        // fails its epoch check and publishes nothing.
        val epoch = profileEpoch.incrementAndGet()
        debounceJob?.cancel()
        refreshJob?.cancel()
        subAgentJob?.cancel()
        // Topics queued for the old host are dropped along with the cancelled debounce loop, so
        // they are never refreshed against the new host.
        pendingTopics.clear()
        // Every section returns to its initial loading/idle split, so stale data from the previous
        // host is never shown.
        _fleet.value = UiResource(loading = true)
        _masterSession.value = UiResource(loading = true)
        _masterCommands.value = UiResource(loading = true)
        _masterPane.value = UiResource(loading = false)
        _digest.value = UiResource(loading = true)
        _attention.value = UiResource(loading = false)
        _features.value = UiResource(loading = true)
        _nodes.value = UiResource(loading = true)
        _briefing.value = UiResource(loading = false)
        _missionCatalog.value = UiResource(loading = false)
        _openAlerts.value = UiResource(loading = false)
        _writeProbe.value = WriteProbeState.Checking
        _receipts.value = emptyList()
        _subAgentInspect.value = null
        // Telemetry history belongs to the previous host; drop its samples.
        _telemetryHistory.value = telemetryStore.clear()
        sseClient.setProfile(target)
        // The order is fixed: switch the outbox file, publish its pending entries, reload all
        // sections, probe writability, then flush, so queued messages are sent only after the new
        // host has been probed.
        refreshJob = scope.launch {
            // Queued sentences are filed per server, so switch the outbox to the new target's file.
            outboxStore.switchPersistence(outboxPersistenceFor(target))
            // The epoch check guards against yet another switch while the file was being swapped.
            if (profileEpoch.get() == epoch) _outbox.value = outboxStore.pending()
            refreshAll(epoch)
            // The probe uses the captured target rather than re-reading settings, and its result
            // is published only while the epoch still matches.
            val probe = api.probeMasterWritable(target)
            if (profileEpoch.get() == epoch) _writeProbe.value = probe
            flushOutbox(epoch)
        }
    }

    /**
     * Builds a throwaway profile with a normalized URL and trimmed token; nothing is saved and the
     * epoch does not change.
     */
    suspend fun testConnection(baseUrl: String, token: String): ConnectionTestResult =
        api.testConnection(
            ServerProfile(
                id = "test",
                name = "test",
                baseUrl = ServerProfile.normalizeBaseUrl(baseUrl),
                token = token.trim()
            )
        )

    fun manualRefresh() {
        // The SSE reconnect is requested first; any refresh held in refreshJob is then cancelled
        // and replaced.
        sseClient.reconnectNow()
        val epoch = profileEpoch.get()
        refreshJob?.cancel()
        refreshJob = scope.launch { manualRefresh(epoch) }
    }

    /**
     * Each call launches its own untracked coroutine, so repeated calls can run in parallel; the
     * epoch check still gates publishing.
     */
    fun retryWriteProbe() {
        val epoch = profileEpoch.get()
        scope.launch { retryWriteProbe(epoch) }
    }

    fun sendMasterMessage(text: String, mode: MasterMode) {
        val safeWriteLimit = (_writeProbe.value as? WriteProbeState.Writable)?.maxTextBytes ?: MAX_MASTER_TEXT_BYTES
        // Text that fails validation is dropped without feedback; validation runs on the untrimmed
        // text, while the queue stores the trimmed text.
        if (MasterCodec.validateText(text, safeWriteLimit) != null) return
        val safeText = text.trim()
        val epoch = profileEpoch.get()
        scope.launch {
            // The entry is queued before the epoch check, so after a switch in between it stays in
            // the store but is neither published nor flushed here.
            outboxStore.enqueue(safeText, mode)
            if (profileEpoch.get() != epoch) return@launch
            _outbox.value = outboxStore.pending()
            flushOutbox(epoch)
        }
    }

    fun retryOutboxEntry(key: String) {
        val epoch = profileEpoch.get()
        // The key is passed through to the flush, so only that entry is retried, under the epoch
        // current at the call.
        scope.launch { retryOutboxEntry(epoch, key) }
    }

    fun discardOutboxEntry(key: String) {
        scope.launch {
            // remove yields null for an unknown or already removed key, and then nothing is
            // published.
            outboxStore.remove(key)?.let {
                _outbox.value = outboxStore.pending()
                // The discard receipt is prepended without the six-entry cap used by flushOutbox.
                _receipts.value = listOf(
                    MasterReceipt(
                        key,
                        it.text,
                        it.masterMode(),
                        MasterReceipt.ReceiptState.DISCARDED,
                        "已丢弃新收件箱项",
                        System.currentTimeMillis()
                    )
                ) + _receipts.value
            }
        }
    }

    fun dismissReceipt(key: String) {
        _receipts.value = _receipts.value.filterNot { it.key == key }
    }

    fun openSubAgentReadOnly(sessionId: String) {
        subAgentJob?.cancel()
        // Earlier content is kept only when the same session is reopened, so a refresh keeps
        // showing the old data while loading.
        val previous = _subAgentInspect.value?.takeIf { it.sessionId == sessionId }
        _subAgentInspect.value = previous?.copy(loading = true, error = null)
            ?: SubAgentInspectState(sessionId = sessionId, loading = true)
        // The profile is captured now, so the requests go to the host that was active when
        // inspection opened.
        val profile = _settings.value.activeProfile
        val epoch = profileEpoch.get()
        // Any earlier inspection load was cancelled above, so only this job writes the inspect
        // state.
        subAgentJob = scope.launch {
            readSubAgentInspect(this@SpawnRepository, epoch, sessionId, previous, profile)
        }
    }

    fun refreshSubAgentReadOnly() {
        // Does nothing when no inspection is open.
        val sessionId = _subAgentInspect.value?.sessionId ?: return
        openSubAgentReadOnly(sessionId)
    }

    fun closeSubAgentReadOnly() {
        // The job is cancelled before the state is cleared, so the cancelled load stops running.
        subAgentJob?.cancel()
        _subAgentInspect.value = null
    }

    /**
     * Coalesces live topics. Example: FLEET arrives at 0 ms and DIGEST at 200 ms; both land in the
     * same batch at 500 ms because the second call sees an active loop and only adds its topic.
     */
    internal fun scheduleTopicRefresh(topics: Set<LiveTopic>) {
        pendingTopics.addAll(topics)
        if (debounceJob?.isActive == true) return
        val epoch = profileEpoch.get()
        debounceJob = scope.launch {
            // The loop keeps going while new topics arrive during refreshes, waiting 500 ms before
            // each batch.
            while (pendingTopics.isNotEmpty()) {
                delay(500)
                // Stop if the profile changed while coalescing, so a previous workspace's queued refresh
                // never publishes into the next one.
                if (profileEpoch.get() != epoch) break
                // The set is copied and then cleared, so topics that arrive during this batch's
                // refreshes fall into the next round.
                val batch = pendingTopics.toSet().also { pendingTopics.clear() }
                // Either topic refreshes both, one after another, Master first; Master therefore
                // reads the supervisor id from the previous Fleet data.
                if (batch.contains(LiveTopic.FLEET) || batch.contains(LiveTopic.MASTER)) {
                    refreshTopic(LiveTopic.MASTER, epoch)
                    refreshTopic(LiveTopic.FLEET, epoch)
                }
                (setOf(LiveTopic.DIGEST, LiveTopic.ATTENTION, LiveTopic.FEATURES, LiveTopic.NODES) intersect batch)
                    .forEach { refreshTopic(it, epoch) }
            }
        }
    }

    /**
     * coroutineScope suspends until all ten loaders (the eight sections, the master view and the
     * write probe) finish. Follow-up refreshes they launch on scope are not awaited.
     */
    suspend fun refreshAll(ep: Long = profileEpoch.get()): Job = coroutineScope {
        refreshAllScope(this@SpawnRepository, ep)
    }

    internal suspend fun probeWritable(epoch: Long) {
        // The profile is read when the probe runs, not when it was scheduled; only the epoch check
        // protects the result.
        val profile = _settings.value.activeProfile
        val state = api.probeMasterWritable(profile)
        if (profileEpoch.get() == epoch) _writeProbe.value = state
    }

    internal suspend fun flushOutbox(epoch: Long, key: String? = null) {
        // The profile is captured once and used for every send in this flush; a null key leaves
        // the choice of entries to the store.
        val profile = _settings.value.activeProfile
        if (profileEpoch.get() != epoch) return
        val flush = outboxStore.flush({ entry ->
            sendOutboxEntry(entry, epoch, profile)
        }, key)
        // A second check after sending, since a switch during the sends must not publish into the
        // new profile's outbox or receipts.
        if (profileEpoch.get() != epoch) return
        _outbox.value = outboxStore.pending()
        // With nothing sent or refused, only the pending list is republished; no receipts are
        // written and no refresh runs.
        if (flush.sent.isEmpty() && flush.refused.isEmpty()) return
        val now = System.currentTimeMillis()
        val latest = flush.sent.map { (entry, sent) ->
            MasterReceipt(
                entry.key,
                entry.text,
                entry.masterMode(),
                MasterReceipt.ReceiptState.SENT,
                (if (sent.replayed) "已去重接收" else if (sent.woke) "已自动唤醒主控并下发" else "已送达主控") +
                    (sent.commandId?.let { " #$it" } ?: ""),
                now
            )
        } + flush.refused.map { (entry, refused) ->
            MasterReceipt(entry.key, entry.text, entry.masterMode(), MasterReceipt.ReceiptState.REFUSED, "被拒绝 (${refused.status}): ${refused.error}", now)
        }
        // New receipts go first; older ones with the same key are dropped and the list is cut to
        // six. Example: five old receipts plus two new, one reusing an old key, gives 2 + 4 = 6.
        _receipts.value = (latest + _receipts.value.filterNot { receipt -> latest.any { it.key == receipt.key } }).take(6)
        // Refusals alone do not trigger a refresh; a Master and Fleet refresh follows only when
        // something was actually sent.
        if (flush.sent.isEmpty()) return
        refreshTopic(LiveTopic.MASTER, epoch)
        refreshTopic(LiveTopic.FLEET, epoch)
    }

    internal suspend fun refreshTopic(topic: LiveTopic, epoch: Long, cascade: Boolean = true) {
        // The profile is read once and fetchedAt is taken before the fetch, so updatedAtMs records
        // when the request began.
        val profile = _settings.value.activeProfile
        val fetchedAt = System.currentTimeMillis()
        when (topic) {
            LiveTopic.FLEET -> runCatching { api.fetchFleet(profile) }
                .onSuccess {
                    if (profileEpoch.get() == epoch) {
                        _fleet.value = UiResource(it, loading = false, updatedAtMs = fetchedAt)
                        // Fold each fresh Fleet health snapshot into the rolling telemetry history.
                        _telemetryHistory.value = telemetryStore.recordFleet(it.health, fetchedAt)
                    }
                }
                .onFailure {
                    if (profileEpoch.get() == epoch) {
                        // A failure keeps the previous Fleet data and only clears loading and sets
                        // the error.
                        _fleet.value = _fleet.value.copy(
                            loading = false,
                            error = it.message ?: "读取 Fleet 失败"
                        )
                    }
                }
            LiveTopic.MASTER -> {
                // The supervisor session id comes from the last loaded Fleet data, with a fixed
                // fallback while no Fleet data exists yet.
                val sessionId = _fleet.value.data?.supervisor?.sessionId ?: "session_supervisor"
                // coroutineScope makes this branch wait for everything refreshMasterViews launches
                // inside it.
                coroutineScope { refreshMasterViews(this@SpawnRepository, profile, sessionId, epoch, fetchedAt) }
            }
            LiveTopic.DIGEST -> {
                runCatching { api.fetchDigest(profile) }
                    .onSuccess {
                        if (profileEpoch.get() != epoch) return@onSuccess
                        _digest.value = UiResource(it, loading = false, updatedAtMs = fetchedAt)
                        // digest.node_loads[host] = load1m: fills the load column on nodes that do not
                        // report load1 themselves. Nodes that do keep their own.
                        val loads = it.nodeLoads
                        val nodes = _nodes.value.data
                        // Example: node "a" has no load1 and loads maps "a" to 0.7, so it gets
                        // 0.7; node "b" keeps its own 1.2; a node missing from the map stays null.
                        if (loads.isNotEmpty() && nodes != null) {
                            val folded = nodes.map { node ->
                                if (node.load1 == null) node.copy(load1 = loads[node.name]) else node
                            }
                            // Only the node data is replaced; the node resource's updatedAtMs and
                            // error stay as they were.
                            _nodes.value = _nodes.value.copy(data = folded)
                        }
                        // Only a successful digest cascades; the chained Attention refresh runs
                        // with cascade off, so it does not go on to refresh Fleet.
                        if (cascade) scope.launch { refreshTopic(LiveTopic.ATTENTION, epoch, cascade = false) }
                    }
                    .onFailure { if (profileEpoch.get() == epoch) _digest.value = _digest.value.copy(loading = false, error = it.message ?: "读取摘要失败") }
            }
            LiveTopic.ATTENTION -> {
                runCatching { api.fetchAttention(profile) }
                    .onSuccess { if (profileEpoch.get() == epoch) _attention.value = UiResource(it, loading = false, updatedAtMs = fetchedAt) }
                    .onFailure { if (profileEpoch.get() == epoch) _attention.value = _attention.value.copy(loading = false, error = it.message) }
                // Runs whether the Attention fetch succeeded or failed; with cascade off the Fleet
                // refresh cascades no further.
                if (cascade) scope.launch { refreshTopic(LiveTopic.FLEET, epoch, cascade = false) }
            }
            LiveTopic.FEATURES -> {
                runCatching { api.fetchFeatures(profile) }
                    .onSuccess { if (profileEpoch.get() == epoch) _features.value = UiResource(it, loading = false, updatedAtMs = fetchedAt) }
                    .onFailure { if (profileEpoch.get() == epoch) _features.value = _features.value.copy(loading = false, error = it.message ?: "读取 Feature Map 失败") }
                // The dependent loaders run whether the feature fetch succeeded or failed, each
                // under the same epoch.
                if (cascade) {
                    // Cascade into the loaders that depend on the feature map.
                    scope.launch { refreshMissionCatalog(epoch) }
                    scope.launch { refreshBriefing(epoch) }
                }
            }
            // The digest's current node loads are passed to the fetch; before any digest has
            // loaded this is an empty map.
            LiveTopic.NODES -> runCatching { api.fetchNodes(profile, _digest.value.data?.nodeLoads.orEmpty()) }
                .onSuccess {
                    if (profileEpoch.get() == epoch) {
                        _nodes.value = UiResource(it, loading = false, updatedAtMs = fetchedAt)
                        // Fold each fresh node table into the rolling telemetry history (load1).
                        _telemetryHistory.value = telemetryStore.recordNodes(it, fetchedAt)
                    }
                }
                .onFailure { if (profileEpoch.get() == epoch) _nodes.value = _nodes.value.copy(loading = false, error = it.message ?: "读取节点列表失败") }
        }
    }

    // On failure the previous briefing stays in place; only the loading flag is cleared.
    internal suspend fun refreshBriefing(epoch: Long) {
        val profile = _settings.value.activeProfile
        val at = System.currentTimeMillis()
        // A failure also leaves the error unset, so the UI sees only the previous briefing with
        // loading cleared.
        runCatching { api.fetchBriefing(profile) }
            .onSuccess { if (profileEpoch.get() == epoch) _briefing.value = UiResource(it, loading = false, updatedAtMs = at) }
            .onFailure { if (profileEpoch.get() == epoch) _briefing.value = _briefing.value.copy(loading = false) }
    }

    internal suspend fun refreshMissionCatalog(epoch: Long) {
        val profile = _settings.value.activeProfile
        val at = System.currentTimeMillis()
        // A failure keeps the previous catalog; the error may be null since no fallback text is
        // supplied.
        runCatching { api.fetchMissions(profile) }
            .onSuccess { if (profileEpoch.get() == epoch) _missionCatalog.value = UiResource(it, loading = false, updatedAtMs = at) }
            .onFailure { if (profileEpoch.get() == epoch) _missionCatalog.value = _missionCatalog.value.copy(loading = false, error = it.message) }
    }

    internal suspend fun refreshOpenAlerts(epoch: Long) {
        val profile = _settings.value.activeProfile
        val at = System.currentTimeMillis()
        // A failure keeps the previous alert list; the error may be null since no fallback text is
        // supplied.
        runCatching { api.fetchOpenAlerts(profile) }
            .onSuccess { if (profileEpoch.get() == epoch) _openAlerts.value = UiResource(it, loading = false, updatedAtMs = at) }
            .onFailure { if (profileEpoch.get() == epoch) _openAlerts.value = _openAlerts.value.copy(loading = false, error = it.message) }
    }

    // The outbox file is keyed by the first 8 bytes of the SHA-256 of the normalized server URL.
    private fun outboxPersistenceFor(profile: ServerProfile): FileOutboxPersistence {
        // Only the normalized URL is hashed, not the token, so profiles with the same URL but
        // different tokens share one outbox file.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(profile.normalizedBaseUrl().toByteArray(Charsets.UTF_8))
        // Each byte is written as two lowercase hex digits, negative bytes included, giving a
        // 16-character key from the 8 bytes taken.
        val key = hash.take(8).joinToString("") { "%02x".format(it) }
        // The file lives in the app's private files directory; switching back to a host reopens
        // the same file and its pending entries.
        return FileOutboxPersistence(File(appContext.filesDir, "master_outbox_$key.json"))
    }
}
