/*
 * Turns raw HTTP results of the master channel into typed outcomes and checks user input before
 * sending. A send response becomes Sent, Retry or Refused, and a write-probe response becomes
 * Writable or ReadOnly, with missing server limits falling back to local defaults.
 * friendlyReadOnly then maps a ReadOnly reason string to a display title and detail. No state is
 * kept, so the calls can be made in any order.
 */
package dev.spawn.android.data.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Master 通道的纯逻辑：写探针判定、发信响应判定、文本校验。
 * 无任何 Android 依赖，可在单测中直接验证。
 */
object MasterCodec {

    /** 不可发送的控制字符（Tab、换行、回车除外）。 */
    private val DISALLOWED_CONTROL_CHARS = Regex("[\\u0000-\\u0008\\u000b\\u000c\\u000e-\\u001f\\u007f-\\u009f]")

    /** Bearer 令牌：1–512 个可见 ASCII 字符。 */
    private val TOKEN_REGEX = Regex("^[!-~]{1,512}$")

    /**
     * 发信响应判定：
     * - http 202 + 有效 command_id + {woke, replayed} → 已入队
     * - 5xx / 408 / 429 / 无法连接 / 401 / 403 → 瞬态不确定，重试
     * - 其余 4xx → 明确拒绝并呈现原因
     * - 其余 2xx 或缺 command_id：保留待重试
     */
    fun evaluateMasterResponse(status: Int?, body: JsonElement?): MasterVerdict {
        // A null status means no HTTP response was received, and it is always retried rather than
        // refused.
        if (status == null) {
            return MasterVerdict.Retry("无法连接服务端，已保留在本地发件箱，恢复后将自动重发")
        }
        // A body that is not a JSON object becomes null here, so every later lookup falls back to
        // its default.
        val payload = body as? JsonObject
        if (status in 200..299) {
            // A command_id that is missing or not an integer gives null.
            val commandId = payload?.get("command_id")?.jsonPrimitive?.longOrNull
            // Only exactly 202 with an id counts as queued; for example, 200 with command_id 7
            // still falls through to Retry.
            if (status == 202 && commandId != null) {
                // Each flag is false when it is absent or not a boolean.
                val woke = payload?.get("woke")?.jsonPrimitive?.booleanOrNull == true
                val replayed = payload?.get("replayed")?.jsonPrimitive?.booleanOrNull == true
                return MasterVerdict.Sent(commandId = commandId, woke = woke, replayed = replayed)
            }
            return MasterVerdict.Retry(error = "HTTP $status 未返回有效 command_id（非 Spawn 主控响应），保留待重试")
        }
        // The server's error text is preferred; otherwise the message is just the status, for
        // example "HTTP 404".
        val message = payload?.get("error")?.jsonPrimitive?.contentOrNull ?: "HTTP $status"
        // 401 and 403 are retried, not refused. Any other status, including 1xx and 3xx, becomes
        // Refused with its code, so 404 is refused while 429 is retried.
        val transient = status >= 500 || status == 408 || status == 429 || status == 401 || status == 403
        return if (transient) MasterVerdict.Retry(message) else MasterVerdict.Refused(message, status)
    }

    /** 写探针响应判定。 */
    fun evaluateProbeResponse(status: Int?, body: JsonElement?): WriteProbeState {
        // An unreachable server is reported as read-only, not as an error.
        if (status == null) return WriteProbeState.ReadOnly("无法连接服务端")
        val payload = body as? JsonObject
        return when (status) {
            200 -> {
                // Only an explicit writable of true enables writing; a 200 without it is ReadOnly.
                val writable = payload?.get("writable")?.jsonPrimitive?.booleanOrNull == true
                if (writable) {
                    // Each missing field falls back: the session id to a fixed name, the byte
                    // limits to the local maximums, and modes to every MasterMode wire value when
                    // the array is absent or empty after nulls are dropped.
                    WriteProbeState.Writable(
                        sessionId = payload?.get("session_id")?.jsonPrimitive?.contentOrNull
                            ?: "session_supervisor",
                        maxTextBytes = payload?.get("max_text_bytes")?.jsonPrimitive?.intOrNull ?: MAX_MASTER_TEXT_BYTES,
                        maxKeyBytes = payload?.get("max_key_bytes")?.jsonPrimitive?.intOrNull ?: MAX_MASTER_KEY_BYTES,
                        modes = (payload?.get("modes") as? JsonArray)
                            ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                            ?.takeIf { it.isNotEmpty() }
                            ?: MasterMode.entries.map(MasterMode::wireValue),
                    )
                } else {
                    val reason = payload?.get("error")?.jsonPrimitive?.contentOrNull
                        ?: "服务端返回只读状态"
                    WriteProbeState.ReadOnly(reason)
                }
            }
            else -> {
                // Every status other than 200, including other 2xx codes, is read-only.
                val reason = payload?.get("error")?.jsonPrimitive?.contentOrNull ?: "HTTP $status"
                WriteProbeState.ReadOnly(reason)
            }
        }
    }

    /**
     * 校验发送文本：禁止空白，允许换行/Tab，拒绝其余控制字符与超长。
     * 通过返回 null，否则返回阻断原因。
     */
    fun validateText(text: String, maxBytes: Int = MAX_MASTER_TEXT_BYTES): String? {
        // Blank means empty or whitespace only, so a message made only of newlines is rejected
        // even though newlines are allowed inside text.
        if (text.isBlank()) return "消息不能为空"
        // The pattern keeps Tab, LF and CR, and it also rejects the C1 controls U+0080 to U+009F.
        if (DISALLOWED_CONTROL_CHARS.containsMatchIn(text)) {
            return "消息包含不可发送的控制字符（仅允许 Tab 与换行）"
        }
        // The limit counts UTF-8 bytes, not characters; for example, 100 three-byte CJK characters
        // make 300 bytes.
        val bytes = text.toByteArray(Charsets.UTF_8).size
        if (bytes > maxBytes) return "消息长度超过 $maxBytes 字节上限"
        return null
    }

    /** 空令牌视为有效；非空必须是可见 ASCII。 */
    fun isValidBearerToken(token: String): Boolean {
        // Surrounding whitespace is ignored, so an all-space token counts as empty and valid, and
        // the 512 limit applies after trimming.
        val trimmed = token.trim()
        return trimmed.isEmpty() || TOKEN_REGEX.matches(trimmed)
    }

    /** 把只读原因的原文折成可操作的中文文案（原文保留供详情）。 */
    fun friendlyReadOnly(rawReason: String): FriendlyReadOnlyMessage {
        // Matching is a case-insensitive substring search on the lowered reason.
        val lower = rawReason.lowercase()
        return when {
            // This case is checked first, so a reason with both spawn_human and "database url"
            // gets this message even if it also mentions a token.
            lower.contains("spawn_human") && lower.contains("database url") -> FriendlyReadOnlyMessage(
                title = "主控写入未开启",
                detail = "服务端数据库未配置密码连接，当前仅可只读查看",
                rawError = rawReason,
            )
            // Any occurrence of these substrings qualifies, for example a reason with the word
            // "token" anywhere.
            lower.contains("401") || lower.contains("403") || lower.contains("token")
                || lower.contains("forbidden") || lower.contains("unauthorized") -> FriendlyReadOnlyMessage(
                title = "需要访问令牌",
                detail = "点击顶部节点栏配置 Bearer Token 后即可发指令",
                rawError = rawReason,
            )
            else -> FriendlyReadOnlyMessage(title = "主控当前只读", detail = rawReason, rawError = rawReason)
        }
    }
}
