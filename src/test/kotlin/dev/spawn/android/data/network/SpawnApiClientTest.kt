/*
 * Drives SpawnApiClient against an OkHttp MockWebServer on loopback to check which paths it
 * requests and how it reads the answers. Each test queues responses in the order the client will
 * ask for them, then reads the recorded requests back in that same order. The shared api instance
 * carries per-server choices, such as a legacy session path or the briefing path that answered,
 * from one call to the next. A new SpawnApiClient starts without them.
 */
package dev.spawn.android.data.network

import dev.spawn.android.data.model.MasterMode
import dev.spawn.android.data.model.MasterVerdict
import dev.spawn.android.data.model.ServerProfile
import dev.spawn.android.data.model.WriteProbeState
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class SpawnApiClientTest {
    private val server = MockWebServer()
    private val api = SpawnApiClient()
    private lateinit var profile: ServerProfile

    @Before fun start() {
        // Port 0 lets the system pick a free port; the profile's URL and the token "tok" are built
        // from the started server.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        profile = ServerProfile("p", "p", server.url("/").toString(), "tok")
    }

    @After fun stop() = server.shutdown()

    /**
     * Queued responses are served first in, first out, one per request.
     */
    private fun answer(code: Int, body: String = "") = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * takeRequest waits for a request to arrive, so asking for more paths than were sent would
     * block the test.
     */
    private fun paths(n: Int) = List(n) { server.takeRequest().path }

    @Test
    fun sessionPathsFallBackToLegacyOnlyOn404() = runBlocking {
        // The plural sessions path answers 404, so the client repeats the same request on the
        // singular legacy path; the space in the id is percent-encoded.
        answer(404)
        answer(200, """{"session_id":"s 1","timeline":[]}""")
        answer(200, """{"text":"$ "}""")
        api.fetchSession(profile, "s 1")
        // The switch is remembered for the other session endpoints of this server.
        api.fetchSessionPane(profile, "s 1")
        assertEquals(listOf("/api/sessions/s%201?after=0&limit=300", "/api/session/s%201?after=0&limit=300", "/api/pane/s%201"), paths(3))

        answer(500, """{"error":"db down"}""")
        // A fresh client has not learned the switch, and a 500 is not a fallback case: it throws
        // ApiException with the body's error after one request, four in all.
        val error = runCatching { SpawnApiClient().fetchSessionCommands(profile, "s") }.exceptionOrNull()
        assertEquals(ApiException(500, "db down"), error)
        assertEquals(4, server.requestCount)
    }

    @Test
    fun briefingTriesPathsInOrderAndRemembersTheOneThatAnswered() = runBlocking {
        // Briefing is tried at /api/briefing.json, then /api/briefing, whose empty 200 body does
        // not count, then /briefing.json; the second call goes straight to the path that answered.
        answer(404)
        answer(200, "")
        answer(200, """{"headline":"h"}""")
        answer(200, """{"headline":"h2"}""")
        assertEquals("h", api.fetchBriefing(profile)?.headline)
        assertEquals("h2", api.fetchBriefing(profile)?.headline)
        assertEquals(listOf("/api/briefing.json", "/api/briefing", "/briefing.json", "/briefing.json"), paths(4))
    }

    @Test
    fun masterProbeAndMessageVerdicts() = runBlocking {
        // The first probe reads max_text_bytes, and the second turns the 403 into ReadOnly with
        // the body's error.
        answer(200, """{"writable":true,"max_text_bytes":4096}""")
        answer(403, """{"error":"forbidden"}""")
        assertEquals(WriteProbeState.Writable(maxTextBytes = 4096), api.probeMasterWritable(profile))
        assertEquals(WriteProbeState.ReadOnly("forbidden"), api.probeMasterWritable(profile))
        answer(202, """{"command_id":7,"woke":true}""")
        answer(503, """{"error":"busy"}""")
        answer(400, """{"error":"bad mode"}""")
        // With the same key each time, 202 sends, 503 retries with the body's error, and 400
        // refuses with its status.
        assertEquals(MasterVerdict.Sent(7, woke = true, replayed = false), api.postMasterMessage(profile, "hi", MasterMode.AUTO, "k1"))
        assertEquals(MasterVerdict.Retry("busy"), api.postMasterMessage(profile, "hi", MasterMode.AUTO, "k1"))
        assertEquals(MasterVerdict.Refused("bad mode", 400), api.postMasterMessage(profile, "hi", MasterMode.AUTO, "k1"))
        // Skips the two probe requests, so the next recorded request is the first message post,
        // which carries the key both as a header and in the JSON body.
        paths(2)
        val sent = server.takeRequest()
        assertEquals(listOf("k1", "Bearer tok"), listOf(sent.getHeader("Idempotency-Key"), sent.getHeader("Authorization")))
        assertTrue(sent.body.readUtf8().contains("\"key\":\"k1\""))
    }
}
