package dev.spawn.android.data.network

import dev.spawn.android.data.model.SseFrame

/**
 * Stateful `text/event-stream` parser.
 * Feed decoded chunks in arbitrary slices — mid-line or across `\r\n`
 * boundaries — and it yields complete frames. A blank line dispatches.
 */
class SseParser {
    /** Leftover partial line carried to the next chunk. */
    private val buffer = StringBuilder()

    /** A `\r` at the exact end of the previous chunk may pair with a leading
     *  `\n` in the next one — eat it to avoid a phantom blank-line dispatch. */
    private var pendingCr = false

    private var started = false
    private var eventName = ""
    private val dataLines = mutableListOf<String>()
    private var hasData = false
    private var retryMs: Long? = null

    /** Latest accepted `id`. */
    var lastEventId: String? = null
        private set

    fun feed(chunk: String): List<SseFrame> {
        // Empty chunks return before `started` is set, so the BOM check waits for the first
        // non-empty chunk.
        if (chunk.isEmpty()) return emptyList()
        // U+FEFF at stream start is a BOM and must not end up in field names.
        var text = chunk
        if (!started) {
            started = true
            if (text[0] == '\uFEFF') {
                text = text.substring(1)
                if (text.isEmpty()) return emptyList()
            }
        }
        if (pendingCr) {
            pendingCr = false
            if (text.startsWith("\n")) text = text.substring(1).ifEmpty { return emptyList() }
        }
        buffer.append(text)
        val frames = mutableListOf<SseFrame>()
        var start = 0
        var i = 0
        while (i < buffer.length) {
            val c = buffer[i]
            if (c == '\n' || c == '\r') {
                val line = buffer.substring(start, i)
                if (c == '\r') {
                    val next = i + 1
                    if (next == buffer.length) {
                        // A `\r` at the very end only ends the line; the next chunk decides
                        // whether it was `\r\n`.
                        pendingCr = true
                    } else if (buffer[next] == '\n') {
                        // Step over the `\n` of `\r\n` so it isn't read as a second, empty line.
                        i = next
                    }
                }
                start = i + 1
                processLine(line)?.let { frames.add(it) }
            }
            i++
        }
        // Unconsumed partial line stays in the buffer for the next chunk.
        if (start > 0) buffer.delete(0, start)
        return frames
    }

    /** Process one complete line; returns a frame when the event dispatches. */
    private fun processLine(line: String): SseFrame? {
        if (line.isEmpty()) return dispatch()
        if (line.startsWith(":")) return null // comment line
        val colon = line.indexOf(':')
        // With no colon the whole line is the field name, so a bare `data` adds an empty data
        // line.
        val field = if (colon == -1) line else line.substring(0, colon)
        var value = if (colon == -1) "" else line.substring(colon + 1)
        // Only one space is dropped: `data:  x` keeps ` x`.
        if (value.startsWith(" ")) value = value.substring(1)
        when (field) {
            // Values containing NULL are ignored entirely.
            "id" -> if (!value.contains('\u0000')) lastEventId = value
            "event" -> eventName = value
            "data" -> {
                // Lines are joined with `\n` on dispatch: `data: a` then `data: b` gives `a\nb`.
                dataLines.add(value)
                hasData = true
            }
            "retry" -> {
                if (value.all { it.isDigit() } && value.isNotEmpty()) {
                    // An all-digit value too large for Long yields null, clearing any earlier
                    // retry.
                    retryMs = value.toLongOrNull()
                }
            }
        }
        return null
    }

    private fun dispatch(): SseFrame? {
        val frame = if (hasData) {
            SseFrame(
                event = eventName.ifEmpty { "message" },
                data = dataLines.joinToString("\n"),
                id = lastEventId,
                retryMs = retryMs,
            )
        } else if (retryMs != null) {
            // Retry-only frame.
            SseFrame("", "", id = lastEventId, retryMs = retryMs)
        } else {
            null
        }
        // Per-event state resets even when no frame is emitted.
        eventName = ""
        dataLines.clear()
        hasData = false
        retryMs = null
        // `lastEventId` persists across events.
        return frame
    }
}
