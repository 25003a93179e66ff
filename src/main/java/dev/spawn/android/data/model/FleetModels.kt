/*
 * Builds a short headline for a supervisor agent and provides null-tolerant typed readers for
 * kotlinx JsonObject fields. extractSupervisorHeadline tries its sources in a fixed order: the
 * tool summary, then the tool name, the judgement's screen tail, the label and finally the task.
 * The screen-tail path picks a starting line, filters lines through isTerminalChromeLine and
 * isRawJsonNoise, and then trims the result to a few sentences split by SENTENCE_SPLIT_REGEX. The
 * JSON helpers return null, or an empty list, when a key is missing or holds the wrong kind of
 * element.
 */
package dev.spawn.android.data.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Case-insensitive match for a duration line at the start of the text, such as "Worked for 12",
 * which is treated as chrome.
 */
private val CHROME_DURATION_REGEX = Regex(
    "^(Brewed|Worked|Baked|Crunched|Churned) for \\d+",
    RegexOption.IGNORE_CASE,
)
/**
 * Matches a collapsed-output marker, such as "… +12 lines", where the marker is either an ellipsis
 * or a dot.
 */
private val COLLAPSED_LINES_REGEX = Regex(
    "^[….]\\s*\\+\\d+\\s+lines",
    RegexOption.IGNORE_CASE,
)
/**
 * The whole line must be three or more dashes, box-drawing rules, underscores or spaces.
 */
private val SEPARATOR_LINE_REGEX = Regex("^[-─═_\\s]{3,}$")
/**
 * Removed only from the line that was chosen as the last agent reply.
 */
private val AGENT_SPEAKER_PREFIX_REGEX = Regex(
    "^(claude|codex):\\s*",
    RegexOption.IGNORE_CASE,
)
/**
 * The lookbehind keeps the ASCII or full-width terminator attached to its own sentence and splits
 * only on the whitespace after it.
 */
private val SENTENCE_SPLIT_REGEX = Regex("(?<=[.!?。！？])\\s+")

/**
 * Returns null only when the supervisor is null or every source is blank or missing.
 */
fun extractSupervisorHeadline(supervisor: FleetAgent?): String? {
    supervisor ?: return null
    val tool = supervisor.activity.currentToolSummary?.takeIf { it.isNotBlank() }
    if (tool != null) {
        return tool
    }
    val toolName = supervisor.activity.currentTool
    if (toolName != null) {
        return "正在执行 $toolName"
    }
    // The inner return leaves the function only when a headline was extracted; otherwise control
    // falls through to the label.
    supervisor.judgement?.screenTail?.takeIf { it.isNotBlank() }
        ?.let { tail -> extractHeadlineFromScreenTail(tail) }
        ?.let { return it }
    // A label of "supervisor · main" yields "main"; if nothing remains, a non-blank task is used
    // instead.
    return supervisor.label.removePrefix("supervisor").trimStart(' ', '·', '-', ':').takeIf { it.isNotBlank() }
        ?: supervisor.task?.takeIf { it.isNotBlank() }
}

// Builds a short headline from the terminal tail: starts at the last agent reply
// (or the last "Current work"/"Decided" line), drops terminal chrome, owner notes
// and JSON noise, then keeps at most three sentences.
private fun extractHeadlineFromScreenTail(screenTail: String): String? {
    val lines = screenTail.lines()
    // indexOfLast makes the newest reply win over earlier ones.
    val replyIdx = lines.indexOfLast { line ->
        val trimmed = line.trim()
        trimmed.startsWith("claude:", ignoreCase = true) || trimmed.startsWith("codex:", ignoreCase = true)
    }
    val startIdx = when {
        replyIdx >= 0 -> replyIdx
        else -> lines.indexOfLast { line ->
            val trimmed = line.trim()
            trimmed.startsWith("Current work", ignoreCase = true) || trimmed.startsWith("Decided", ignoreCase = true)
        }.let { idx -> if (idx >= 0) idx else 0 }
    }

    val collected = mutableListOf<String>()
    var skippingOwnerNote = false
    for (index in startIdx until lines.size) {
        val rawLine = lines[index]
        var line = rawLine.trim()
        // A start line found through "Current work" or "Decided" keeps its full text.
        if (index == replyIdx) {
            line = line.replaceFirst(AGENT_SPEAKER_PREFIX_REGEX, "").trim()
        }
        // A blank or chrome line also ends any owner note being skipped.
        if (line.isEmpty() || isTerminalChromeLine(line)) {
            skippingOwnerNote = false
            continue
        }
        // Lines after "For the owner:" are skipped until a blank/chrome line or a new work section.
        if (line.startsWith("For the owner:", ignoreCase = true)) {
            skippingOwnerNote = true
            continue
        }
        if (skippingOwnerNote) {
            if (line.startsWith("Current work", ignoreCase = true) || line.startsWith("Decided", ignoreCase = true)) {
                skippingOwnerNote = false
            } else {
                continue
            }
        }
        // JSON noise is dropped without ending owner-note skipping.
        if (isRawJsonNoise(line)) {
            continue
        }
        collected.add(line)
    }
    if (collected.isEmpty()) {
        return null
    }
    val merged = collected.joinToString(" ")
        .replace(Regex("\\s+"), " ").trim()
    if (merged.isBlank()) {
        return null
    }
    val sentences = merged.split(SENTENCE_SPLIT_REGEX).map { it.trim() }.filter { it.isNotBlank() }
    // Three or fewer sentences return the merged text as it is, without rejoining the pieces.
    if (sentences.size <= 3) {
        return merged
    }
    // Longer text keeps the first sentence, the next one that is not the work sentence, and the
    // last "Current work" sentence. For example, five sentences with work at the fourth give 1, 2,
    // 4.
    // When the first sentence is the only work sentence, the first three are kept as they are.
    val workSentence = sentences.lastOrNull { it.startsWith("Current work", ignoreCase = true) }
    val picked = if (workSentence != null && workSentence != sentences.first()) {
        listOf(sentences.first()).let { head ->
            val second = sentences.drop(1).firstOrNull { it != workSentence }
            if (second != null) {
                head + listOf(second, workSentence)
            } else {
                // This happens when every sentence after the first equals the work sentence, so
                // only two sentences are kept.
                head + listOf(workSentence)
            }
        }
    } else {
        sentences.take(3)
    }
    return picked.joinToString(" ")
}

/**
 * Expects input that is already trimmed, because the checks compare the whole string and its
 * start.
 */
private fun isTerminalChromeLine(trimmed: String): Boolean = when {
    trimmed == "$" || trimmed == ">" || trimmed == "❯" -> true
    trimmed.startsWith("ctrl+o to expand", ignoreCase = true) -> true
    trimmed.contains("until auto-compact", ignoreCase = true) -> true
    trimmed.startsWith("bypass permissions", ignoreCase = true) -> true
    trimmed.startsWith("tool:", ignoreCase = true) -> true
    trimmed.startsWith("Thought for ", ignoreCase = true) -> true
    CHROME_DURATION_REGEX.containsMatchIn(trimmed) -> true
    COLLAPSED_LINES_REGEX.containsMatchIn(trimmed) -> true
    SEPARATOR_LINE_REGEX.matches(trimmed) -> true
    else -> false
}

private fun isRawJsonNoise(trimmed: String): Boolean {
    if (trimmed == "{" || trimmed == "}" || trimmed == "[" || trimmed == "]" || trimmed == "},") {
        return true
    }
    // Catches quoted key lines such as "\"id\": 4".
    if (trimmed.startsWith("\"") && trimmed.contains("\":")) {
        return true
    }
    return false
}

internal fun JsonElement.asObj(): JsonObject? = this as? JsonObject

internal fun JsonElement.asPrim(): JsonPrimitive? = this as? JsonPrimitive

internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

/**
 * A missing key or a non-array value gives an empty list.
 */
internal fun JsonObject.arr(key: String): List<JsonElement> =
    (this[key] as? JsonArray)?.toList() ?: emptyList()

/**
 * Unlike strRaw, an empty string becomes null; both return null for a JSON null.
 */
internal fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }

internal fun JsonObject.strRaw(key: String): String? =
    (this[key] as? JsonPrimitive)?.contentOrNull

internal fun JsonObject.long(key: String): Long? =
    (this[key] as? JsonPrimitive)?.longOrNull

/**
 * Yields null when the content does not parse as an Int.
 */
internal fun JsonObject.int(key: String): Int? =
    (this[key] as? JsonPrimitive)?.intOrNull

internal fun JsonObject.double(key: String): Double? =
    (this[key] as? JsonPrimitive)?.doubleOrNull

internal fun JsonObject.bool(key: String): Boolean? =
    (this[key] as? JsonPrimitive)?.booleanOrNull
