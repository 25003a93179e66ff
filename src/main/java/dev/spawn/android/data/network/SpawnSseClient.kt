package dev.spawn.android.data.network

import dev.spawn.android.data.model.LiveSignal
import dev.spawn.android.data.model.LiveState
import dev.spawn.android.data.model.LiveStatus
import dev.spawn.android.data.model.MasterCodec
import dev.spawn.android.data.model.ServerProfile

import java.io.InputStreamReader
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.coroutineContext
import kotlin.random.Random
import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * SSE subscriber. Lifecycle: start stream → on end or failure reconnect at
 * `max(1000ms, last server retry)` with jittered backoff capped at 30s (60s after an
 * auth failure) → pause when the app leaves foreground → reconnect on foreground.
 *
 * Signals go out through a buffered SharedFlow (non-suspending emit) so slow collectors
 * can't block the read loop.
 */
public class SpawnSseClient(
    private val scope: CoroutineScope,
    // Separate OkHttp instance: no read timeout (streams are long-lived), short connect
    // timeout; liveness is enforced by the watchdog instead.
    private val sseOkHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build(),
) {
    private val _status = MutableStateFlow(LiveStatus())
    public val status: StateFlow<LiveStatus> = _status.asStateFlow()

    private val _signals = MutableSharedFlow<LiveSignal>(
        replay = 0,
        extraBufferCapacity = 512,
    )
    public val signals: SharedFlow<LiveSignal> = _signals.asSharedFlow()

    private val activeProfile = AtomicReference<ServerProfile?>(null)
    private val cursor = AtomicReference<Long?>(null)
    @Volatile private var paused: Boolean = false
    private val retryFloorMs = AtomicLong(StreamProtocol.BACKOFF_MIN_MS)
    private val generation = AtomicLong(0L)
    private val attempt = AtomicInteger(0)

    // Touched from scope coroutines; @Volatile for memory visibility — exclusivity is
    // ensured by cancelCurrent() before each successor starts.
    @Volatile private var activeCall: Call? = null
    @Volatile private var connectionJob: Job? = null

    // --- Lifecycle -------------------------------------------------------------------------

    /** Binds the active server. Changing the server's baseUrl/token resets the cursor and
     *  backoff and restarts the connection. */
    public fun setProfile(profile: ServerProfile) {
        val previous = activeProfile.get()
        val changed = previous?.normalizedBaseUrl() != profile.normalizedBaseUrl() ||
            previous?.token != profile.token
        activeProfile.set(profile)
        if (changed) {
            // Bumped before restarting so the old loop's remaining frames and status updates are
            // ignored.
            generation.incrementAndGet()
            cursor.set(null)
            attempt.set(0)
            retryFloorMs.set(StreamProtocol.BACKOFF_MIN_MS)
            restartConnection()
        }
    }

    /** App foreground state: leaving the foreground pauses the stream, returning resumes it. */
    public fun setForeground(foreground: Boolean) {
        if (foreground) {
            if (paused) {
                paused = false
                attempt.set(0)
                restartConnection()
            } else if (connectionJob == null && activeProfile.get() != null) {
                restartConnection()
            }
        } else {
            paused = true
            // Invalidated before cancelling so a loop between its checks sees a stale generation
            // and stops.
            generation.incrementAndGet()
            cancelCurrent()
            updateStatus(LiveState.PAUSED)
        }
    }

    /** Forces a fresh connection, e.g. when the watchdog may have missed a silent death. */
    public fun reconnectNow() {
        paused = false
        attempt.set(0)
        generation.incrementAndGet()
        restartConnection()
    }

    public fun close() {
        paused = true
        generation.incrementAndGet()
        cancelCurrent()
    }

    // --- Connection loop ---------------------------------------------------------------------

    private fun cancelCurrent() {
        activeCall?.cancel()
        activeCall = null
        connectionJob?.cancel()
        connectionJob = null
    }

    private fun restartConnection() {
        cancelCurrent()
        if (paused) return
        val profile = activeProfile.get() ?: return
        // Captured after cancelCurrent; this loop and its status updates end once the generation
        // moves past it.
        val myGeneration = generation.get()
        connectionJob = scope.launch(Dispatchers.IO) { runLoop(profile, myGeneration) }
    }

    private suspend fun runLoop(profile: ServerProfile, myGeneration: Long) {
        // Checked before any status update so a job launched just before a pause or profile change
        // never reports CONNECTING.
        if (!coroutineContext.isActive || paused || generation.get() != myGeneration) return
        updateStatusIfCurrent(myGeneration, LiveState.CONNECTING)
        var outcome = streamOnce(profile, myGeneration)
        while (isStillCurrent(myGeneration)) {
            // streamOnce returned with a reason it (or the server) wants to retry from.
            val delayMs = if (outcome.unauthorized) {
                // Back off hard; never hot-loop auth failures.
                StreamProtocol.UNAUTHORIZED_RETRY_MS
            } else {
                // A retry of 3000 gives a 3000ms floor; a retry of 200 gives 1000ms.
                val floor = maxOf(StreamProtocol.BACKOFF_MIN_MS, retryFloorMs.get())
                StreamProtocol.backoffMs(attempt.get(), Random.nextDouble(), floor, StreamProtocol.BACKOFF_MAX_MS)
            }
            // Incremented after the delay is computed, so the first retry uses attempt 0; a Ready
            // signal resets it.
            attempt.incrementAndGet()
            updateStatusIfCurrent(
                myGeneration,
                if (outcome.unauthorized) LiveState.UNAUTHORIZED else LiveState.RETRYING,
                nextRetryAt = System.currentTimeMillis() + delayMs,
                error = outcome.error,
            )
            delay(delayMs)
            if (!isStillCurrent(myGeneration)) return
            updateStatusIfCurrent(myGeneration, LiveState.CONNECTING)
            outcome = streamOnce(profile, myGeneration)
        }
    }

    private suspend fun isStillCurrent(myGeneration: Long): Boolean =
        coroutineContext.isActive && !paused && generation.get() == myGeneration

    private data class StreamOutcome(
        val error: String,
        /** True for HTTP 401/403, a malformed token or an unencodable header: the loop then
         *  reports UNAUTHORIZED and waits 60s before retrying. */
        val unauthorized: Boolean,
    )

    /**
     * Opens one stream attempt from the current cursor and pumps frames until the stream
     * ends/fails. Liveness watchdog: no bytes within 40s cancels the call to force a retry.
     * Returns an outcome describing why it ended.
     */
    private suspend fun streamOnce(profile: ServerProfile, myGeneration: Long): StreamOutcome {
        val cursorAtStart = cursor.get()
        val url = SpawnApiClient.buildUrl(profile, StreamProtocol.streamPathWithCursor(cursorAtStart))
            ?: return StreamOutcome("服务地址无效", unauthorized = false)
        // A malformed token must not start a stream; it is reported as an auth failure.
        if (!MasterCodec.isValidBearerToken(profile.token)) {
            return StreamOutcome("Bearer Token 格式无效", unauthorized = true)
        }
        val request = try {
            SpawnApiClient.applyHeaders(
                Request.Builder().url(url),
                profile,
                includeOriginIfNoToken = false,
            )
                .header("Accept", "text/event-stream")
                .header("Cache-Control", "no-cache")
                .apply {
                    // The cursor goes both into the path and into Last-Event-ID; a null cursor
                    // sends neither header.
                    if (cursorAtStart != null) header("Last-Event-ID", cursorAtStart.toString())
                }
                .build()
        } catch (error: IllegalArgumentException) {
            // Credential that cannot be encoded as a header value: report it as an auth
            // failure rather than crash.
            return StreamOutcome(error.message ?: "请求头无效", unauthorized = true)
        }
        val call = sseOkHttp.newCall(request)
        activeCall = call

        /**
         * Starts before execute, so time spent waiting for response headers also counts toward the
         * 40s.
         */
        val lastFrameAt = AtomicLong(System.currentTimeMillis())
        val watchdog = scope.launch(Dispatchers.IO) {
            while (isActive) {
                // Checked every 5s, so a silent stream is cancelled between 40s and 45s after its
                // last bytes.
                delay(5_000L)
                if (System.currentTimeMillis() - lastFrameAt.get() >= StreamProtocol.STALE_MS) {
                    call.cancel()
                    return@launch
                }
            }
        }
        return try {
            call.execute().use { response ->
                if (response.code == 401 || response.code == 403) {
                    // This returns from streamOnce itself, out of the inline use block, so the
                    // response is still closed.
                    return StreamOutcome(
                        "HTTP ${response.code}: 鉴权失败或 Host/Origin 被拒",
                        unauthorized = true,
                    )
                }
                if (!response.isSuccessful) {
                    return StreamOutcome("HTTP ${response.code}", unauthorized = false)
                }
                val body = response.body
                    ?: return StreamOutcome("流响应体为空", unauthorized = false)
                val parser = SseParser()
                val reader = InputStreamReader(body.byteStream(), Charsets.UTF_8)
                val buffer = CharArray(4096)
                while (coroutineContext.isActive && !paused && generation.get() == myGeneration) {
                    val read = reader.read(buffer)
                    if (read == -1) return StreamOutcome("实时流已断开", unauthorized = false)
                    // Any bytes count as liveness, including partial frames, not only complete
                    // events.
                    lastFrameAt.set(System.currentTimeMillis())
                    for (frame in parser.feed(String(buffer, 0, read))) {
                        // A generation bump mid-chunk stops dispatching the rest of the chunk, so
                        // frames from a replaced profile or stream are not emitted; the outer
                        // while then exits on the same check.
                        if (generation.get() != myGeneration) break
                        // The server's retry value replaces the floor for later reconnects;
                        // runLoop still raises anything below 1000ms to 1000ms.
                        frame.retryMs?.let { retryFloorMs.set(it) }
                        val (signal, newCursor) = StreamProtocol.frameToSignal(frame, cursor.get())
                        cursor.set(newCursor)
                        if (signal != null) {
                            if (signal is LiveSignal.Ready) {
                                attempt.set(0) // healthy stream → reset backoff
                                updateStatusIfCurrent(myGeneration, LiveState.LIVE)
                            } else if (signal is LiveSignal.Event) {
                                // Keep the reported cursor fresh as events arrive (status
                                // reflects what the next reconnect would resume from).
                                _status.value = _status.value.copy(lastEventId = newCursor)
                            }
                            // With replay 0, a signal emitted while nobody collects is dropped;
                            // once the 512 extra slots are full, tryEmit returns false and the
                            // signal is dropped rather than blocking the read.
                            _signals.tryEmit(signal)
                        }
                    }
                }
                // Reached when the loop condition fails: paused, generation changed or coroutine
                // no longer active.
                StreamOutcome("实时流已暂停", unauthorized = false)
            }
        } catch (error: CancellationException) {
            // Rethrowing keeps coroutine cancellation (from cancelCurrent or a parent scope) from
            // becoming a retry outcome; runLoop then stops instead of scheduling another attempt.
            throw error
        } catch (error: Exception) {
            // The watchdog only cancels the call, which surfaces here as an exception from execute
            // or read; the time since the last bytes is what tells a heartbeat timeout apart from
            // other failures.
            val watchdogFired = System.currentTimeMillis() - lastFrameAt.get() >= StreamProtocol.STALE_MS
            StreamOutcome(
                if (watchdogFired) "心跳超时，正在重连" else error.message ?: "无法连接实时流",
                unauthorized = false,
            )
        } finally {
            watchdog.cancel()
            // Clears the shared slot only if no successor has replaced it; the cancel below still
            // releases this call after a normal return.
            if (activeCall === call) activeCall = null
            call.cancel()
        }
    }

    private fun updateStatusIfCurrent(
        myGeneration: Long,
        state: LiveState,
        nextRetryAt: Long? = null,
        error: String? = null,
    ) {
        if (generation.get() == myGeneration) {
            updateStatus(state, nextRetryAt, error)
        }
    }

    private fun updateStatus(
        state: LiveState,
        nextRetryAt: Long? = null,
        error: String? = null,
    ) {
        val status = LiveStatus(
            state = state,
            retryAtMs = nextRetryAt,
            error = error,
            lastEventId = cursor.get(),
        )
        _status.value = status
        // Status also goes out on the signal stream, so collectors see state changes in order with
        // events.
        _signals.tryEmit(LiveSignal.Status(status))
    }
}
