/*
 * Checks how MasterCodec turns an HTTP status and a parsed JSON body into a verdict, both for
 * posting a master message and for the write probe. No network is involved. Each case passes a
 * status, or null when there was no response, plus a body built with the json helper. The result
 * is compared with an expected MasterVerdict or WriteProbeState, and the final assert checks the
 * reason-to-title mapping done by friendlyReadOnly.
 */
package dev.spawn.android.data.model

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MasterCodecTest {
    private fun json(s: String) = Json.parseToJsonElement(s)

    @Test
    fun messageVerdicts() {
        // A 202 with a command_id is Sent, carrying the id and woke flag; replayed is false
        // because the body does not mention it.
        assertEquals(MasterVerdict.Sent(7, woke = true, replayed = false),
            MasterCodec.evaluateMasterResponse(202, json("""{"command_id":7,"woke":true}""")))
        // Only a 202 that has a command_id counts as sent: a 200 with an id, a 202 with no id and
        // a missing response all come back as Retry.
        assertTrue(MasterCodec.evaluateMasterResponse(200, json("""{"command_id":7}""")) is MasterVerdict.Retry)
        assertTrue(MasterCodec.evaluateMasterResponse(202, json("{}")) is MasterVerdict.Retry)
        assertTrue(MasterCodec.evaluateMasterResponse(null, null) is MasterVerdict.Retry)
        // Server errors, timeouts, rate limits and auth failures on a message are all retryable,
        // and with no body the reason is "HTTP <status>".
        for (status in listOf(500, 503, 408, 429, 401, 403)) {
            assertEquals(MasterVerdict.Retry("HTTP $status"), MasterCodec.evaluateMasterResponse(status, null))
        }
        // Other client errors are refusals that keep the status; the body's error string is used
        // when present, otherwise "HTTP <status>", since an array body has no error field.
        assertEquals(MasterVerdict.Refused("nope", 404), MasterCodec.evaluateMasterResponse(404, json("""{"error":"nope"}""")))
        assertEquals(MasterVerdict.Refused("HTTP 400", 400), MasterCodec.evaluateMasterResponse(400, json("[]")))
    }

    @Test
    fun probeVerdicts() {
        // Fields absent from the body take Writable's defaults, so 8192 and 240 appear here, while
        // session_id and modes are copied.
        assertEquals(WriteProbeState.Writable("s", 8192, 240, listOf("auto")),
            MasterCodec.evaluateProbeResponse(200, json("""{"writable":true,"session_id":"s","modes":["auto"]}""")))
        // No session_id and an empty modes list give a value equal to the all-default Writable.
        assertEquals(WriteProbeState.Writable(), MasterCodec.evaluateProbeResponse(200, json("""{"writable":true,"modes":[]}""")))
        assertEquals(WriteProbeState.ReadOnly("ro"), MasterCodec.evaluateProbeResponse(200, json("""{"writable":false,"error":"ro"}""")))
        // For the probe, unlike a message, a 403 is read-only rather than retryable.
        assertEquals(WriteProbeState.ReadOnly("HTTP 403"), MasterCodec.evaluateProbeResponse(403, null))
        // With no status at all, the probe reports ReadOnly with a fixed cannot-connect text.
        assertEquals(WriteProbeState.ReadOnly("无法连接服务端"), MasterCodec.evaluateProbeResponse(null, null))
        // Three raw reasons (the unset database URL, an HTTP 401, and an unrecognised "x") each
        // get their own title.
        assertEquals(listOf("主控写入未开启", "需要访问令牌", "主控当前只读"),
            listOf("SPAWN_HUMAN database URL unset", "HTTP 401", "x").map { MasterCodec.friendlyReadOnly(it).title })
    }
}
