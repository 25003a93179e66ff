/*
 * Runs SpawnViewModel, and through it SpawnRepository, under Robolectric against FakeSpawnServer,
 * a JUnit rule that serves the app's HTTP API and event stream. Tests point the app context at the
 * fake, build a view model, then poll its state flows with awaitUntil until the data, probe,
 * receipt or outbox state shows up. They then inspect the requests the fake recorded. Timed steps
 * such as the event debounce follow the main looper's clock, which moves only when a test idles it
 * through ShadowLooper. Every view model gets its own ViewModelStore, which is cleared after the
 * test so its work stops.
 */
package dev.spawn.android.data.repository

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import dev.spawn.android.data.discovery.DiscoveredServer
import dev.spawn.android.data.discovery.DiscoveryAuthState
import dev.spawn.android.data.discovery.DiscoverySource
import dev.spawn.android.data.discovery.ServerDiscoveryEngine
import dev.spawn.android.data.model.AppSettings
import dev.spawn.android.data.model.LiveState
import dev.spawn.android.data.model.MasterMode
import dev.spawn.android.data.model.MasterReceipt.ReceiptState
import dev.spawn.android.data.model.ServerProfile
import dev.spawn.android.data.model.ThemeMode
import dev.spawn.android.data.model.WriteProbeState
import dev.spawn.android.data.storage.FileOutboxPersistence
import dev.spawn.android.data.storage.MasterOutboxStore
import dev.spawn.android.testing.FakeSpawnServer
import dev.spawn.android.testing.awaitUntil
import dev.spawn.android.ui.SpawnViewModel
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SpawnRepositoryTest {
    /**
     * As a rule, the fake server is started before and stopped after each test.
     */
    @get:Rule val server = FakeSpawnServer()
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Every store made by viewModel is kept here so close can clear it.
     */
    private val stores = mutableListOf<ViewModelStore>()

    // Every job runs from the view model, which starts its repository at once.
    private fun viewModel(): SpawnViewModel = ViewModelProvider(
        ViewModelStore().also { stores += it },
        ViewModelProvider.AndroidViewModelFactory(RuntimeEnvironment.getApplication()),
    )[SpawnViewModel::class.java]

    // What a new repository on the same context reads back (it is never started).
    private fun storedSettings() = SpawnRepository(context).settings.value

    /**
     * Makes the fake server the active profile before the view model exists, then waits until the
     * fleet has loaded and the write probe reports writable.
     */
    private fun connected(): SpawnViewModel {
        server.selectIn(context)
        return viewModel().also { repo ->
            awaitUntil(message = "fleet and probe") { repo.fleet.value.data != null && repo.writeProbe.value is WriteProbeState.Writable }
        }
    }

    /**
     * Number of requests the fake has recorded for that path.
     */
    private fun count(path: String) = server.requestsTo(path).size

    @After fun close() {
        // Clearing each store ends its view model's work before the next test.
        stores.forEach { it.clear() }
        // Puts back the emulator host address that the discovery test changes.
        System.setProperty("spawn.emulatorHost", "127.0.0.1")
    }

    @Test fun connectsByUrlAndTokenAndLoadsEverySection() {
        val repo = viewModel()
        // Saving and selecting a profile starts the load of every section polled below.
        repo.saveAndSelectProfile("Lab", server.baseUrl, "tok")
        awaitUntil(message = "every section") {
            listOf(repo.fleet, repo.nodes, repo.digest, repo.attention, repo.features, repo.missionCatalog, repo.openAlerts,
                repo.briefing, repo.masterSession, repo.masterCommands, repo.masterPane).all { it.value.data != null }
        }
        assertEquals(listOf("alpha", "beta"), repo.nodes.value.data!!.map { it.name })
        assertEquals(listOf("disk:alpha"), repo.openAlerts.value.data!!.map { it.key })
        assertEquals("session_supervisor", repo.masterSession.value.data!!.sessionId)
        // Telemetry history gains a load sample for alpha from the nodes load.
        assertTrue(repo.telemetryHistory.value.nodeLoads["alpha"].orEmpty().isNotEmpty())
        // Every nodes request carried the bearer token.
        assertTrue(server.requestsTo("/api/nodes").all { it.getHeader("Authorization") == "Bearer tok" })
        // Read back through a fresh repository, so the new profile was stored, not just held in
        // memory.
        assertEquals("Lab", storedSettings().activeProfile.name)
    }

    @Test fun switchesAndDeletesProfilesAndSetsTheTheme() {
        val repo = connected()
        val fake = repo.settings.value.activeProfileId
        val fleetCalls = count("/api/fleet")
        // Changing the theme must not trigger a reload; the looper is idled first so any such work
        // would have run before the count.
        repo.setThemeMode(ThemeMode.LIGHT)
        ShadowLooper.idleMainLooper()
        assertEquals(fleetCalls, count("/api/fleet"))
        // Switching to the default profile clears the loaded fleet at once.
        repo.selectProfile(AppSettings.DEFAULT_ADB_REVERSE_PROFILE.id)
        assertNull(repo.fleet.value.data)
        // The fake's profile is no longer active, so it can be deleted while the theme and the
        // active id stay as stored.
        repo.deleteProfile(fake)
        val stored = storedSettings()
        assertEquals(ThemeMode.LIGHT, stored.themeMode)
        assertEquals(AppSettings.DEFAULT_ADB_REVERSE_PROFILE.id, stored.activeProfileId)
        assertTrue(stored.profiles.none { it.id == fake })
    }

    @Test fun testsAConnection() = runBlocking {
        val repo = viewModel()
        // The token is trimmed, as the header shows; the result reports three agents and the probe
        // without switching profile.
        val ok = repo.testConnection(server.baseUrl, " tok ")
        assertTrue(ok.ok)
        assertEquals(3, ok.agentCount)
        assertTrue(ok.writeProbe is WriteProbeState.Writable)
        assertEquals("Bearer tok", server.requestsTo("/api/fleet").last().getHeader("Authorization"))
        // With the fleet answering 401 the test fails, and the active profile stays at the
        // default.
        server.override("/api/fleet", 401, """{"error":"unauthorized"}""")
        assertFalse(repo.testConnection(server.baseUrl, "").ok)
        assertEquals(AppSettings().activeProfileId, repo.settings.value.activeProfileId)
    }

    @Test fun discoversAServerAndAutoConnectsOverThePlaceholderAtStartUp() {
        // Stands at the emulator-host address that discovery probes, as an unsaved server.
        val host = FakeSpawnServer("127.0.0.86", 8787)
        // close sets this property back afterwards.
        System.setProperty("spawn.emulatorHost", "127.0.0.86")
        // The rule is applied by hand, so this second server runs only while evaluate runs.
        host.apply(object : Statement() {
            override fun evaluate() {
                val repo = viewModel()
                // The default placeholder profile fails first; advancing the main looper by 1.6 s
                // lets the timed steps after that failure run.
                awaitUntil(message = "the placeholder failing") { repo.fleet.value.error != null }
                ShadowLooper.idleMainLooper(1_600, TimeUnit.MILLISECONDS)
                awaitUntil(15_000, "auto-connect") { repo.autoConnectNotice.value != null && repo.fleet.value.data != null }
                assertEquals(host.baseUrl, repo.settings.value.activeProfile.baseUrl)
                assertTrue(repo.discovery.value.servers.any { it.baseUrl == host.baseUrl })
            }
        }, Description.EMPTY).evaluate()
    }

    @Test fun autoConnectOnlyReplacesAPlaceholderWithAnUnsavedReadyServer() {
        val ready = DiscoveredServer("http://127.0.0.9:8787", "Lab", DiscoverySource.LAN, DiscoveryAuthState.READY, 1)
        val locked = ready.copy(baseUrl = "http://127.0.0.8:8787", authState = DiscoveryAuthState.NEEDS_TOKEN)
        fun decide(default: Boolean, saved: Set<String> = emptySet(), token: Boolean = false) =
            AutoConnectPolicy.evaluate(listOf(locked, ready), default, saved, token)
        // Connect only when the active profile is the placeholder, no token is set, and the ready
        // server is not already saved; the server that needs a token is passed over.
        assertEquals(AutoConnectDecision.Connect("Lab", ready.baseUrl, ""), decide(default = true))
        assertEquals(AutoConnectDecision.Stay, decide(default = false))
        assertEquals(AutoConnectDecision.Stay, decide(default = true, token = true))
        // Saved entries are matched by identityKey, so the URL with a trailing slash still counts
        // as saved.
        assertEquals(AutoConnectDecision.Stay, decide(default = true, saved = setOf(ServerDiscoveryEngine.identityKey(ready.baseUrl + "/"))))
        // Giving the default profile a token means it no longer looks like a placeholder.
        assertTrue(AppSettings.DEFAULT_ADB_REVERSE_PROFILE.looksLikePlaceholder)
        assertFalse(AppSettings.DEFAULT_ADB_REVERSE_PROFILE.copy(token = "t").looksLikePlaceholder)
    }

    @Test fun acceptsAPairingPayload() {
        val repo = viewModel()
        // Free text is rejected; a JSON payload with url, token and name is accepted and held as
        // incomingPairing.
        assertFalse(repo.onIncomingPairingUri("not a link"))
        assertTrue(repo.onIncomingPairingUri("""{"url":"${server.baseUrl}","token":"pair-1","name":"Lab"}"""))
        // Connecting clears the pending pairing and creates a profile named Lab that uses the
        // pairing token.
        repo.connectFromPairing(repo.incomingPairing.value!!)
        assertNull(repo.incomingPairing.value)
        awaitUntil(message = "fleet") { repo.fleet.value.data != null }
        assertEquals("Lab", repo.settings.value.activeProfile.name)
        assertEquals("Bearer pair-1", server.requestsTo("/api/fleet").last().getHeader("Authorization"))
    }

    @Test fun aNodeEventOverSseRefreshesNodes() {
        // The event is added to what the fake stream sends before the view model subscribes.
        server.streamEvents += "id: 42\nevent: node.updated\ndata: {}\n\n"
        val repo = connected()
        awaitUntil(message = "the event") { repo.liveStatus.value.lastEventId == 42L && repo.nodes.value.data != null }
        // Counted after the first load, so only a refresh driven by the event can raise it.
        val before = count("/api/nodes")
        // The 500 ms debounce runs on the main looper's clock, which only the test moves: 1 s passes it and
        // stays short of the 3 s start-up refresh. The batch then fetches its topics one after another.
        repeat(10) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            // The short sleeps give background fetches time to run between looper steps.
            Thread.sleep(20)
        }
        awaitUntil(10_000, "nodes were refreshed") { count("/api/nodes") > before }
    }

    @Test fun manualRefreshReloadsEverySectionAndProbes() {
        val repo = connected()
        // The paths a full refresh should hit; /api/master/message is the write probe.
        val paths = listOf("/api/fleet", "/api/context/digest", "/api/attention", "/api/features", "/api/nodes",
            "/api/briefing.json", "/api/missions", "/api/alerts", "/api/master/message")
        awaitUntil(message = "first load") { paths.all { count(it) > 0 } && !repo.isRefreshing.value }
        val before = paths.map(::count)
        repo.manualRefresh()
        // isRefreshing is already true when manualRefresh returns.
        assertTrue(repo.isRefreshing.value)
        awaitUntil(message = "refresh") { !repo.isRefreshing.value }
        paths.forEachIndexed { i, path -> assertTrue(path, count(path) > before[i]) }
    }

    @Test fun aRefusedProbeIsRetried() {
        server.override("/api/master/message", 403, """{"error":"forbidden: token required"}""")
        // No ready event: the stream's own probe would otherwise answer (refused) after the retry.
        server.streamEvents = ""
        server.selectIn(context)
        val repo = viewModel()
        // The 403 override makes the probe ReadOnly; once the override is cleared, retryWriteProbe
        // reaches writable.
        awaitUntil(message = "read-only") { repo.writeProbe.value is WriteProbeState.ReadOnly }
        server.clearOverride("/api/master/message")
        repo.retryWriteProbe()
        awaitUntil(message = "writable") { repo.writeProbe.value is WriteProbeState.Writable }
    }

    @Test fun sendsAMasterMessageThroughTheOutbox() {
        val repo = connected()
        // The text is trimmed before it is sent, and the receipt detail ends with #101.
        repo.sendMasterMessage("  合并节点表  ", MasterMode.AUTO)
        awaitUntil(message = "receipt") { repo.receipts.value.isNotEmpty() }
        val receipt = repo.receipts.value.single()
        assertEquals(ReceiptState.SENT, receipt.state)
        assertEquals("合并节点表", receipt.text)
        assertTrue(receipt.detail, receipt.detail.endsWith("#101"))
        // A sent entry leaves the outbox.
        assertTrue(repo.outbox.value.isEmpty())
        // The write probe posts to the same path without a key.
        val post = server.requestsTo("/api/master/message").last { "probe" !in it.body.clone().readUtf8() }
        assertEquals(receipt.key, post.getHeader("Idempotency-Key"))
    }

    @Test fun outboxKeepsRetryableEntriesDropsRefusedOnesAndDiscards() {
        val repo = connected()
        // A 503 keeps the entry queued with its last error; a manual retry after the override is
        // cleared sends it, and the newest receipt is SENT.
        server.override("/api/master/message", 503, """{"error":"busy"}""")
        repo.sendMasterMessage("一", MasterMode.QUEUE)
        awaitUntil(message = "queued") { repo.outbox.value.singleOrNull()?.lastError != null }
        val queued = repo.outbox.value.single().key
        server.clearOverride("/api/master/message")
        repo.retryOutboxEntry(queued)
        awaitUntil(message = "sent") { repo.outbox.value.isEmpty() && repo.receipts.value.firstOrNull()?.state == ReceiptState.SENT }

        // A 400 refusal is not kept: the receipt becomes REFUSED and the outbox stays empty.
        server.override("/api/master/message", 400, """{"error":"bad text"}""")
        repo.sendMasterMessage("二", MasterMode.AUTO)
        awaitUntil(message = "refused") { repo.receipts.value.first().state == ReceiptState.REFUSED }
        assertTrue(repo.outbox.value.isEmpty())

        server.override("/api/master/message", 503, """{"error":"busy"}""")
        repo.sendMasterMessage("三", MasterMode.AUTO)
        awaitUntil(message = "queued again") { repo.outbox.value.isNotEmpty() }
        val held = repo.outbox.value.single().key
        // Discarding a held entry empties the outbox and records a DISCARDED receipt, which
        // dismissReceipt then removes.
        repo.discardOutboxEntry(held)
        awaitUntil(message = "discarded") { repo.receipts.value.first().state == ReceiptState.DISCARDED }
        assertTrue(repo.outbox.value.isEmpty())
        repo.dismissReceipt(held)
        assertTrue(repo.receipts.value.none { it.key == held })
    }

    @Test fun steerOlderThanFiveMinutesIsHeldUntilForced() {
        server.selectIn(context)
        // The file is named from the SHA-256 of the normalized base URL, its first 8 bytes as 16
        // hex digits, the name the repository should load for this server.
        val hash = MessageDigest.getInstance("SHA-256").digest(ServerProfile.normalizeBaseUrl(server.baseUrl).toByteArray())
        val file = File(context.filesDir, "master_outbox_${hash.take(8).joinToString("") { "%02x".format(it) }}.json")
        // Both entries are stamped six minutes in the past through nowMs, past the five-minute
        // limit the test name gives.
        val old = System.currentTimeMillis() - 6 * 60_000
        runBlocking {
            val store = MasterOutboxStore(FileOutboxPersistence(file), nowMs = { old })
            store.enqueue("改方向", MasterMode.STEER, "k-steer")
            store.enqueue("排队", MasterMode.QUEUE, "k-queue")
        }
        val repo = viewModel()
        // The QUEUE entry is sent despite its age, while the STEER entry stays held with
        // expiredHeld set until a manual retry forces it out as SENT.
        awaitUntil(message = "queue entry sent") { repo.receipts.value.any { it.key == "k-queue" } }
        val held = repo.outbox.value.single()
        assertEquals("k-steer", held.key)
        assertTrue(held.expiredHeld)
        repo.retryOutboxEntry("k-steer")
        awaitUntil(message = "forced") { repo.outbox.value.isEmpty() && repo.receipts.value.any { it.key == "k-steer" } }
        assertEquals(ReceiptState.SENT, repo.receipts.value.first { it.key == "k-steer" }.state)
    }

    @Test fun aSlowLoadForTheOldProfileNeverOverwritesTheNewOne() {
        server.selectIn(context, token = "a")
        // The first profile's fleet answer is held back 1.5 s and would be an empty agent list.
        server.override("/api/fleet", 200, """{"agents":[]}""", delayMs = 1_500)
        val repo = viewModel()
        awaitUntil(message = "slow fleet requested") { count("/api/fleet") > 0 }
        server.clearOverride("/api/fleet")
        // Switching to token "b" starts a new load after the override is cleared, so the new
        // answer is the normal three-agent fleet.
        repo.saveAndSelectProfile("Fake Spawn", server.baseUrl, "b")
        awaitUntil(message = "new fleet") { repo.fleet.value.data != null }
        // Waiting 2 more seconds lets the slow answer for token "a" arrive; the fleet must still
        // show three agents.
        val settled = System.currentTimeMillis() + 2_000
        awaitUntil(message = "the slow answer") { System.currentTimeMillis() > settled }
        assertEquals(3, repo.fleet.value.data!!.agents.size)
    }

    @Test fun foregroundReturnProbesRefreshesAndResumesTheStream() {
        val repo = connected()
        val fleet = count("/api/fleet")
        val probes = count("/api/master/message")
        // Going to the background pauses the stream at once; coming back probes again, reloads the
        // fleet and brings the stream back to LIVE.
        repo.onForegroundChanged(false)
        assertEquals(LiveState.PAUSED, repo.liveStatus.value.state)
        repo.onForegroundChanged(true)
        awaitUntil(message = "reload") {
            count("/api/fleet") > fleet && count("/api/master/message") > probes && repo.liveStatus.value.state == LiveState.LIVE
        }
    }

    @Test fun opensRefreshesAndClosesASubAgentReadOnly() {
        val repo = connected()
        // Opening shows loading straight away, then detail, pane and one command, with commands
        // fetched at limit 25.
        repo.openSubAgentReadOnly("s-w1")
        assertTrue(repo.subAgentInspect.value!!.loading)
        awaitUntil(message = "sub-agent") { repo.subAgentInspect.value?.loading == false }
        val open = repo.subAgentInspect.value!!
        assertNotNull(open.detail)
        assertNotNull(open.pane)
        assertEquals(1, open.commands.size)
        assertEquals("/api/sessions/s-w1/commands?limit=25", server.requestsTo("/api/sessions/s-w1/commands").single().path)
        // Detail and pane both failing shows an error and keeps what was loaded.
        server.override("/api/sessions/s-w1", 500, """{"error":"down"}""")
        server.override("/api/sessions/s-w1/pane", 500, """{"error":"down"}""")
        repo.refreshSubAgentReadOnly()
        awaitUntil(message = "error") { repo.subAgentInspect.value?.error != null }
        // The pane loaded before the failure is kept.
        assertEquals(open.pane, repo.subAgentInspect.value!!.pane)
        repo.closeSubAgentReadOnly()
        assertNull(repo.subAgentInspect.value)
        // Closed while its requests are in flight: the cancelled read leaves it closed.
        server.override("/api/sessions/s-w1", 500, """{"error":"down"}""", delayMs = 300)
        val details = count("/api/sessions/s-w1")
        repo.openSubAgentReadOnly("s-w1")
        awaitUntil(message = "the detail request") { count("/api/sessions/s-w1") > details }
        repo.closeSubAgentReadOnly()
        // Sleeping past the 300 ms delay and then idling the looper lets any late result post
        // before the check.
        Thread.sleep(1_000)
        ShadowLooper.idleMainLooper()
        assertNull(repo.subAgentInspect.value)
    }
}
