/*
 * Turns server-sent stream frames into live signals and works out which topics each signal
 * touches. frameToSignal takes a frame and the current cursor and returns the signal with the next
 * cursor, which the caller passes back in with the following frame. topicsFor then maps that
 * signal to topics, and handles control records through controlTopics. backoffMs and the timing
 * constants set reconnect delays, and streamPathWithCursor builds the resume path.
 */
package dev.spawn.android.data.network

import dev.spawn.android.data.model.LiveSignal
import dev.spawn.android.data.model.LiveTopic
import dev.spawn.android.data.model.SseFrame
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong

object StreamProtocol {
    const val STREAM_PATH = "/api/stream"
    const val BACKOFF_MIN_MS = 1_000L
    const val BACKOFF_MAX_MS = 30_000L
    const val STALE_MS = 40_000L
    const val UNAUTHORIZED_RETRY_MS = 60_000L

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun streamPathWithCursor(lastId: Long?): String =
        if (lastId == null) STREAM_PATH else "$STREAM_PATH?after=$lastId"

    // Exponential backoff capped at maxMs, jittered to between half and the full delay.
    fun backoffMs(attempt: Int, randomUnit: Double, minMs: Long = BACKOFF_MIN_MS, maxMs: Long = BACKOFF_MAX_MS): Long {
        // The attempt is clamped to 0..30 so the power stays finite. For example, attempt 3 gives
        // 1000 × 8 = 8000 ms, which is below the 30000 cap.
        val exp = min(maxMs.toDouble(), minMs.toDouble() * 2.0.pow(attempt.coerceIn(0, 30)))
        val r = randomUnit.coerceIn(0.0, 1.0)
        val half = exp / 2.0
        // With exp 8000 and r 0.5, the delay is 4000 + 2000 = 6000 ms.
        return (half + r * half).roundToLong()
    }

    /**
     * A null signal means the frame is dropped. The returned cursor is then the one passed in.
     */
    fun frameToSignal(frame: SseFrame, cursor: Long?): Pair<LiveSignal?, Long?> {
        when (frame.event) {
            "ready" -> {
                val data = parseJson(frame.data) as? JsonObject
                val latest = data?.get("latest_event_id")?.jsonPrimitive?.longOrNull?.takeIf { it >= 0 }
                val replayed = data?.get("replayed")?.jsonPrimitive?.longOrNull?.takeIf { it >= 0 } ?: 0L
                // An existing cursor takes priority over the server's latest id, so resuming keeps
                // following the events already seen.
                return LiveSignal.Ready(latest, replayed) to (cursor ?: latest)
            }
            "resync" -> {
                val data = parseJson(frame.data) as? JsonObject
                val reason = data?.get("reason")?.jsonPrimitive?.contentOrNull ?: "resync"
                val latest = data?.get("latest_event_id")?.jsonPrimitive?.longOrNull?.takeIf { it >= 0 }
                // slow_consumer keeps the current cursor. Any other reason jumps to the server's
                // latest id, and that id may be null, which clears the cursor.
                val nextCursor = if (reason == "slow_consumer") cursor else latest
                return LiveSignal.Resync(reason, latest) to nextCursor
            }
            "" -> return null to cursor
            else -> {
                // Frames without a non-negative numeric id are ignored.
                val id = frame.id?.toLongOrNull()?.takeIf { it >= 0 } ?: return null to cursor
                // Ids at or below the cursor are dropped, so a repeat of id 10 after cursor 10 is
                // skipped and the cursor never moves backwards.
                if (cursor != null && id <= cursor) return null to cursor
                return LiveSignal.Event(id, frame.event, parseJson(frame.data)) to id
            }
        }
    }

    fun topicsFor(signal: LiveSignal): Set<LiveTopic> = when (signal) {
        is LiveSignal.Status -> emptySet()
        is LiveSignal.Resync -> LiveTopic.entries.toSet()
        is LiveSignal.Ready -> if (signal.replayed > 0) LiveTopic.entries.toSet() else emptySet()
        is LiveSignal.Event -> {
            // Every event refreshes these four topics.
            val out = mutableSetOf(LiveTopic.FLEET, LiveTopic.MASTER, LiveTopic.DIGEST, LiveTopic.ATTENTION)
            val name = signal.name
            if (name == "control.recorded") {
                out.addAll(controlTopics(extractRecordType(signal.data)))
            }
            if (Regex("^(mission|task|objective|gate|deploy)\\.").containsMatchIn(name)) {
                out.add(LiveTopic.FEATURES)
            }
            if (name.startsWith("node.")) {
                out.add(LiveTopic.NODES)
            }
            out
        }
    }

    fun controlTopics(recordType: String?): Set<LiveTopic> {
        // A missing or blank record type yields both FEATURES and NODES. This regex also matches
        // resident, which the event-name regex does not.
        if (recordType.isNullOrBlank()) return setOf(LiveTopic.FEATURES, LiveTopic.NODES)
        val out = mutableSetOf<LiveTopic>()
        if (Regex("^(mission|task|objective|resident|gate|deploy)\\.").containsMatchIn(recordType)) {
            out.add(LiveTopic.FEATURES)
        }
        if (recordType.startsWith("node.")) {
            out.add(LiveTopic.NODES)
        }
        return out
    }

    private fun extractRecordType(data: JsonElement?): String? {
        val detail = (data as? JsonObject)?.get("detail") as? JsonObject ?: return null
        val record = detail["record"] as? JsonObject ?: return null
        return record["type"]?.jsonPrimitive?.contentOrNull?.takeIf { !it.isBlank() }
    }

    private fun parseJson(text: String): JsonElement? {
        // Blank or malformed data becomes null. An event with such data is still emitted, just
        // with null data.
        if (text.isBlank()) return null
        return try {
            json.parseToJsonElement(text)
        } catch (_: Exception) {
            null
        }
    }
}
