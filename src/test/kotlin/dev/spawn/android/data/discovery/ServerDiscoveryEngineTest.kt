/*
 * Runs ServerDiscoveryEngine against a MockWebServer bound to loopback. Each test queues its
 * responses in the same order the engine sends its requests, because the mock server answers them
 * first in, first out.
 */
package dev.spawn.android.data.discovery

import dev.spawn.android.data.model.ServerProfile
import java.net.InetAddress
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class ServerDiscoveryEngineTest {
    private val server = MockWebServer()
    private val engine = ServerDiscoveryEngine()
    private lateinit var base: String

    @Before fun start() {
        // Port 0 lets the system choose a free port, and base records the URL that results.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        base = server.url("/").toString()
    }

    @After fun stop() = server.shutdown()

    /**
     * Each call queues exactly one response for the next request the engine makes.
     */
    private fun answer(code: Int, body: String = "") = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun discoverListsASavedServerAndCompletes() = runBlocking {
        // The single agent in this body is what produces the agentCount of 1 checked below.
        answer(200, """{"agents":[{"session_id":"session_supervisor"}]}""")
        val states = engine.discover(listOf(ServerProfile("p1", "Lab", base, "tok"))).toList()
        // The flow's first state shows scanning in progress and its last shows the scan finished.
        assertTrue(states.first().scanning)
        assertFalse(states.last().scanning)
        val lab = states.last().servers.single { it.savedProfileId == "p1" }
        assertEquals(listOf("Lab", DiscoverySource.SAVED, DiscoveryAuthState.READY, 1), listOf(lab.name, lab.source, lab.authState, lab.agentCount))
        // The saved profile's token is sent as a Bearer Authorization header.
        assertEquals("Bearer tok", server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun probeTellsReadyNeedsTokenAndNotAServer() = runBlocking {
        // A 200 reply carrying a health object counts as READY.
        answer(200, """{"health":{}}""")
        assertEquals(DiscoveryAuthState.READY, engine.probeEndpoint(base)?.authState)
        // A 401 reply with an error field counts as NEEDS_TOKEN without any second request.
        answer(401, """{"error":"unauthorized"}""")
        assertEquals(DiscoveryAuthState.NEEDS_TOKEN, engine.probeEndpoint(base)?.authState)
        // Without an error field the root page decides.
        answer(403)
        // Two responses are queued here because the engine makes a second request for the root
        // page, and that page looks like the app.
        answer(200, "<title>Spawn</title>")
        assertEquals(DiscoveryAuthState.NEEDS_TOKEN, engine.probeEndpoint(base)?.authState)
        answer(401)
        // A root page that is not the app makes the probe return null.
        answer(200, "nginx")
        assertNull(engine.probeEndpoint(base))
        // A 200 JSON reply without a health object also returns null.
        answer(200, """{"status":"ok"}""")
        assertNull(engine.probeEndpoint(base))
    }

    @Test
    fun lanCandidatesCoverThePrivateSlash24WithoutTheDevice() {
        val candidates = ServerDiscoveryEngine.buildLanCandidates("192.168.1.20")
        // A /24 has hosts .1 to .254, which is 254 addresses; removing the device's own .20 leaves
        // 253.
        assertEquals(253, candidates.size)
        assertEquals("http://192.168.1.1:8787", candidates.first())
        assertFalse("http://192.168.1.20:8787" in candidates)
        assertEquals(253, ServerDiscoveryEngine.buildLanCandidates("172.31.0.9").size)
        assertTrue(ServerDiscoveryEngine.buildLanCandidates("172.32.0.9").isEmpty())
        assertTrue(ServerDiscoveryEngine.buildLanCandidates("8.8.8.8").isEmpty())
    }
}
