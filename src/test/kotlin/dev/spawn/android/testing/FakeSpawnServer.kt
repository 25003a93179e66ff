package dev.spawn.android.testing

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import dev.spawn.android.data.model.AppSettings
import dev.spawn.android.data.storage.SettingsStore
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper

/**
 * A Spawn server on 127.0.0.1 for tests (`@get:Rule val server = FakeSpawnServer()`): serves
 * src/test/resources/fixtures/<name>.json at the endpoints the app reads, answers the master
 * message POST (probe -> writable, message -> 202 with an increasing command_id) and keeps
 * /api/stream open with [streamEvents] followed by `: ping` comments. [override] replaces one
 * path's answer; [requests] records everything served.
 */
class FakeSpawnServer(private val host: String = "127.0.0.1", private val port: Int = 0) : ExternalResource() {
    val server = MockWebServer()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val overrides = ConcurrentHashMap<String, MockResponse>()
    private val commandIds = AtomicLong(100)

    /** Sent at the start of every /api/stream connection. */
    @Volatile var streamEvents: String = "event: ready\ndata: {\"latest_event_id\":0,\"replayed\":0}\n\n"

    /** Base URL without a trailing slash, as a user types it. */
    val baseUrl: String get() = server.url("/").toString().trimEnd('/')

    override fun before() {
        // AndroidViewModelFactory keeps the first Application it saw in a static; each Robolectric
        // test has a new one, so the view model would otherwise read the previous test's settings.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val path = request.path.orEmpty().substringBefore('?')
                overrides[path]?.let { return it.clone() }
                return answer(path, request)
            }
        }
        server.start(InetAddress.getByName(host), port)
    }

    override fun after() {
        server.shutdown()
    }

    /** Answers [path] (no query) with [status] and [body], [delayMs] late, until [clearOverride]. */
    fun override(path: String, status: Int, body: String = "", delayMs: Long = 0) {
        overrides[path] = MockResponse().setResponseCode(status).setBody(body)
            .setHeader("Content-Type", "application/json")
            .setHeadersDelay(delayMs, TimeUnit.MILLISECONDS)
    }

    fun clearOverride(path: String) {
        overrides.remove(path)
    }

    /** Requests served at [path] (no query), optionally only those of [method]. */
    fun requestsTo(path: String, method: String? = null): List<RecordedRequest> =
        requests.filter { it.path.orEmpty().substringBefore('?') == path && (method == null || it.method == method) }

    /** Saves a profile for this server and selects it, as the connection sheet does. */
    fun selectIn(context: Context, name: String = "Fake Spawn", token: String = ""): AppSettings {
        val store = SettingsStore(context)
        return store.saveProfileAndSelect(store.load(), name, baseUrl, token)
    }

    private fun answer(path: String, request: RecordedRequest): MockResponse {
        val fixture = when {
            path == "/" -> return MockResponse().setBody("<html><title>Spawn</title></html>")
            path == "/api/stream" -> return stream()
            path == "/api/master/message" -> return master(request)
            path == "/api/fleet" -> "fleet"
            path == "/api/nodes" -> "nodes"
            path == "/api/features" -> "features"
            path == "/api/context/digest" -> "context_digest"
            path == "/api/attention" -> "attention"
            path == "/api/missions" -> "missions"
            path == "/api/alerts" -> "alerts"
            path == "/api/briefing.json" -> "briefing"
            path.startsWith("/api/sessions/") && path.endsWith("/commands") -> "commands"
            path.startsWith("/api/sessions/") && path.endsWith("/pane") -> "pane"
            path.startsWith("/api/sessions/") -> "session"
            else -> return json(404, """{"error":"not found"}""")
        }
        return json(200, fixture(fixture))
    }

    private fun master(request: RecordedRequest): MockResponse {
        val body = request.body.clone().readUtf8()
        return if (body.contains("\"probe\"")) {
            json(200, """{"writable":true,"session_id":"session_supervisor","max_text_bytes":8192,"modes":["auto","steer","queue","restart"]}""")
        } else {
            json(202, """{"command_id":${commandIds.incrementAndGet()},"woke":false,"replayed":false}""")
        }
    }

    // The events go out in the first throttle period, then a ping every 250 ms for about a minute.
    private fun stream(): MockResponse {
        val events = streamEvents.toByteArray()
        val ping = ": ping\n"
        return MockResponse()
            .setHeader("Content-Type", "text/event-stream")
            .setBody(streamEvents + ping.repeat(240 * (events.size / ping.length + 1)))
            .throttleBody(events.size.toLong() + ping.length, 250, TimeUnit.MILLISECONDS)
    }

    private fun json(status: Int, body: String) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body)

    companion object {
        fun fixture(name: String): String =
            FakeSpawnServer::class.java.getResource("/fixtures/$name.json")!!.readText()
    }
}

/** Runs the Robolectric main looper until [condition] holds, or fails after [timeoutMs]. */
fun awaitUntil(timeoutMs: Long = 5_000, message: String = "condition", condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $message")
        Thread.sleep(20)
    }
}
