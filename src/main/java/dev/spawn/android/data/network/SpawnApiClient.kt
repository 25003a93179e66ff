/*
 * Wraps OkHttp calls to a Spawn server described by a ServerProfile and turns JSON responses into
 * model objects through the normalizers. Read calls go through getJson, which builds the URL with
 * buildUrl, adds auth headers with applyHeaders, runs on Dispatchers.IO and throws ApiException
 * for bad setup, non-2xx status, or blank or unparsable bodies. Session reads use
 * getJsonWithFallback and the briefing read tries a list of candidate paths. Both remember, per
 * normalized base URL, which path last worked, in concurrent maps shared by all callers. Master
 * write calls use a separate client with an overall timeout and return their failures as result
 * values instead of throwing.
 */
package dev.spawn.android.data.network

import dev.spawn.android.data.model.BriefingNormalizer
import dev.spawn.android.data.model.DigestSnapshot
import dev.spawn.android.data.model.ExecutiveBriefing
import dev.spawn.android.data.model.FeatureMap
import dev.spawn.android.data.model.FeatureMapNormalizer
import dev.spawn.android.data.model.FleetBoard
import dev.spawn.android.data.model.FleetNormalizer
import dev.spawn.android.data.model.MASTER_TIMEOUT_MS
import dev.spawn.android.data.model.AttentionSnapshot
import dev.spawn.android.data.model.MasterCodec
import dev.spawn.android.data.model.MasterMessageRequest
import dev.spawn.android.data.model.MasterMode
import dev.spawn.android.data.model.MasterProbeRequest
import dev.spawn.android.data.model.MasterVerdict
import dev.spawn.android.data.model.MissionCatalogNormalizer
import dev.spawn.android.data.model.MissionRecord
import dev.spawn.android.data.model.NodeNormalizer
import dev.spawn.android.data.model.NodeRow
import dev.spawn.android.data.model.OpenAlertRow
import dev.spawn.android.data.model.ServerProfile
import dev.spawn.android.data.model.SessionCommand
import dev.spawn.android.data.model.SessionDetail
import dev.spawn.android.data.model.SessionPane
import dev.spawn.android.data.model.WriteProbeState

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP client over the Spawn REST API. Responses are normalized through the
 * mappers in data/model.
 */
class SpawnApiClient(
    val json: Json = Json {
        /**
         * The server may add fields and send loosely formatted JSON, so unknown keys are ignored
         * and lenient parsing is on. encodeDefaults makes request bodies such as
         * MasterProbeRequest carry fields even when they hold their default values.
         */
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    },
    baseClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build(),
) {
    // Plain reads use this client, so they are bound only by the connect, read and write timeouts
    // above and have no overall call limit.
    val client: OkHttpClient = baseClient

    /**
     * Per-base-URL memo of servers that only answer the legacy session paths.
     */
    private val preferLegacySessionPaths = ConcurrentHashMap<String, Boolean>()

    /** Per-base-URL memo of the briefing path that last resolved. */
    private val preferredBriefingPath = ConcurrentHashMap<String, String>()

    /** Client for the master endpoints, with an overall call timeout. */
    private val masterClient: OkHttpClient = baseClient.newBuilder()
        .callTimeout(MASTER_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()

    // Each plain fetch issues one GET through getJson, lets any ApiException propagate to the
    // caller, and hands the parsed element to its normalizer.
    suspend fun fetchFleet(profile: ServerProfile): FleetBoard =
        FleetNormalizer.normalizeFleet(getJson(profile, "/api/fleet"))

    // digestLoadByNode is passed through untouched so the node normalizer can merge load figures
    // taken from an earlier digest fetch.
    suspend fun fetchNodes(
        profile: ServerProfile,
        digestLoadByNode: Map<String, Double> = emptyMap(),
    ): List<NodeRow> = NodeNormalizer.normalizeNodes(getJson(profile, "/api/nodes"), digestLoadByNode)

    suspend fun fetchFeatures(profile: ServerProfile): FeatureMap =
        FeatureMapNormalizer.normalize(getJson(profile, "/api/features"))

    // ── Digest + attention ────────────────────────────────────────────────────

    suspend fun fetchDigest(profile: ServerProfile): DigestSnapshot =
        FleetNormalizer.normalizeDigest(getJson(profile, "/api/context/digest"))

    suspend fun fetchAttention(profile: ServerProfile): AttentionSnapshot =
        FleetNormalizer.normalizeAttention(getJson(profile, "/api/attention"))

    suspend fun fetchMissions(profile: ServerProfile): List<MissionRecord> =
        MissionCatalogNormalizer.normalizeMissions(getJson(profile, "/api/missions"))

    suspend fun fetchOpenAlerts(profile: ServerProfile): List<OpenAlertRow> =
        MissionCatalogNormalizer.normalizeOpenAlerts(getJson(profile, "/api/alerts"))

    /**
     * Tries the four briefing JSON paths, starting with the one that last resolved.
     * Returns null when no path resolves; a 404 or 200 failure moves on to the next
     * path, any other API error is thrown.
     */
    suspend fun fetchBriefing(profile: ServerProfile): ExecutiveBriefing? {
        // The memo key is the normalized base URL, so two profiles that normalize to the same
        // server share one preferred path.
        val baseKey = profile.normalizedBaseUrl()
        val preferred = preferredBriefingPath[baseKey]
        // Example: if "/briefing.json" last worked, the order becomes "/briefing.json",
        // "/api/briefing.json", "/api/briefing", "/assets/briefing.json", and no path is tried
        // twice.
        val candidates = buildList {
            if (preferred != null) add(preferred)
            for (path in BRIEFING_JSON_ROOTS) {
                if (path != preferred) add(path)
            }
        }
        for (path in candidates) {
            try {
                val raw = getJson(profile, path)
                val briefing = BriefingNormalizer.normalize(raw)
                // The path is remembered only after normalization succeeds, so a root that parses
                // as JSON but is rejected by the normalizer never becomes preferred.
                preferredBriefingPath[baseKey] = path
                return briefing
            } catch (error: ApiException) {
                // A 200 status reaches this point when getJson got a success code with a blank or
                // unparsable body, so that path is treated like a missing one. Auth, server and
                // address errors stop the search.
                if (error.status != 404 && error.status != 200) throw error
            } catch (_: IllegalArgumentException) {
                // malformed roots are skipped
            }
        }
        // The memo is dropped so the next call starts again from the default order.
        preferredBriefingPath.remove(baseKey)
        return null
    }

    suspend fun fetchSession(profile: ServerProfile, sessionId: String): SessionDetail {
        // The id is percent-encoded once and reused in both the canonical and the legacy URL.
        val encoded = encodeSegment(sessionId)
        val raw = getJsonWithFallback(
            profile,
            "/api/sessions/$encoded?after=0&limit=300",
            "/api/session/$encoded?after=0&limit=300",
        )
        val detail = FleetNormalizer.normalizeSession(raw)
        // When the first page is full and older sequences exist, fetch the tail
        // window instead. A failed follow-up keeps the first page.
        val after = maxOf(0L, detail.sessionSeq - 250)
        if (detail.timeline.size < 300 || after <= 0) return detail
        // runCatching swallows any failure of the second request, including an ApiException, and
        // the first page's detail is returned instead.
        return runCatching {
            getJsonWithFallback(
                profile,
                "/api/sessions/$encoded?after=$after&limit=300",
                "/api/session/$encoded?after=$after&limit=300",
            )
        }.getOrNull()?.let { FleetNormalizer.normalizeSession(it) } ?: detail
    }

    suspend fun fetchSessionCommands(
        profile: ServerProfile,
        sessionId: String,
        limit: Int = 50,
    ): List<SessionCommand> {
        val encoded = encodeSegment(sessionId)
        // Commands use a fleet-scoped legacy path rather than the /api/session form, but they
        // share the same per-server legacy memo as the other session reads.
        val raw = getJsonWithFallback(
            profile,
            "/api/sessions/$encoded/commands?limit=$limit",
            "/api/fleet/$encoded/commands?limit=$limit",
        )
        return FleetNormalizer.normalizeCommands(raw)
    }

    suspend fun fetchSessionPane(profile: ServerProfile, sessionId: String): SessionPane {
        val encoded = encodeSegment(sessionId)
        val raw = getJsonWithFallback(
            profile,
            "/api/sessions/$encoded/pane",
            "/api/pane/$encoded",
        )
        return FleetNormalizer.normalizePane(raw)
    }

    // ── Mission Master write path ──────────────────────────────────────────────

    /**
     * Checks whether the master endpoint accepts writes by sending a single probe
     * POST. Invalid setup and transport failures map to [WriteProbeState.ReadOnly].
     */
    suspend fun probeMasterWritable(profile: ServerProfile): WriteProbeState = withContext(Dispatchers.IO) {
        // This check is done before the token check, so an unusable address is reported ahead of a
        // malformed token.
        val url = buildUrl(profile, "/api/master/message")
            ?: return@withContext WriteProbeState.ReadOnly("服务地址无效")
        if (!MasterCodec.isValidBearerToken(profile.token)) {
            return@withContext WriteProbeState.ReadOnly("Bearer Token 格式无效（含非 ASCII 或空白控制字符）")
        }
        // The probe sends the same JSON media type and headers as a real message, so the server's
        // answer reflects what a real write would meet.
        val body = json.encodeToString(MasterProbeRequest.serializer(), MasterProbeRequest(true))
        val request = try {
            // OkHttp's header builder throws IllegalArgumentException for characters not allowed
            // in headers, which is why building the request is wrapped here.
            applyHeaders(Request.Builder().url(url), profile, includeOriginIfNoToken = true)
                .post(body.toRequestBody(JSON_MEDIA))
                .build()
        } catch (error: IllegalArgumentException) {
            return@withContext WriteProbeState.ReadOnly(error.message ?: "请求头无效")
        }
        try {
            // use closes the response even if evaluation throws. A non-JSON or empty body reaches
            // MasterCodec as null together with the status code.
            masterClient.newCall(request).execute().use { response ->
                val parsed = parseJsonOrNull(response.body?.string())
                MasterCodec.evaluateProbeResponse(response.code, parsed)
            }
        } catch (error: IOException) {
            WriteProbeState.ReadOnly(error.message ?: "无法连接服务端")
        }
    }

    /**
     * Submits one Mission Master message. The Idempotency-Key header carries the
     * same key as the body. Transport failures are folded into [MasterVerdict.Retry].
     */
    suspend fun postMasterMessage(
        profile: ServerProfile,
        text: String,
        mode: MasterMode,
        key: String,
    ): MasterVerdict = withContext(Dispatchers.IO) {
        // A bad address is returned as Refused with 400 rather than Retry, while a malformed token
        // below is returned as Retry.
        val url = buildUrl(profile, "/api/master/message")
            ?: return@withContext MasterVerdict.Refused("服务地址无效", 400)
        if (!MasterCodec.isValidBearerToken(profile.token)) {
            return@withContext MasterVerdict.Retry("Bearer Token 格式无效，已保留在本地发件箱")
        }
        val bodyText = json.encodeToString(
            MasterMessageRequest.serializer(),
            MasterMessageRequest(text, mode.wireValue, key),
        )
        val request = try {
            // The Idempotency-Key header is set after applyHeaders and is never overwritten by it,
            // since applyHeaders only sets Authorization or Origin.
            applyHeaders(Request.Builder().url(url), profile, includeOriginIfNoToken = true)
                .header("Idempotency-Key", key)
                .post(bodyText.toRequestBody(JSON_MEDIA))
                .build()
        } catch (error: IllegalArgumentException) {
            return@withContext MasterVerdict.Refused(error.message ?: "请求头无效", 400)
        }
        try {
            // MasterCodec decides the verdict from the status code and the parsed body. Only
            // IOException from the call itself, including hitting the masterClient call timeout,
            // becomes Retry here.
            masterClient.newCall(request).execute().use { response ->
                val parsed = parseJsonOrNull(response.body?.string())
                MasterCodec.evaluateMasterResponse(response.code, parsed)
            }
        } catch (error: IOException) {
            MasterVerdict.Retry(error.message ?: "网络异常，已保留待重发")
        }
    }

    // ── Connection test ────────────────────────────────────────────────────────

    suspend fun testConnection(profile: ServerProfile): ConnectionTestResult = withContext(Dispatchers.IO) {
        try {
            // The timing covers both the fleet read and the write probe, so the reported latency
            // is their sum in milliseconds.
            val startNanos = System.nanoTime()
            val fleet = fetchFleet(profile)
            val write = probeMasterWritable(profile)
            // Integer division can give 0 for sub-millisecond runs. coerceAtLeast(1) keeps a
            // successful test from reporting zero latency.
            val latency = (System.nanoTime() - startNanos) / 1_000_000
            ConnectionTestResult(
                true,
                latency.coerceAtLeast(1),
                fleet.agents.size,
                write,
                null,
            )
        } catch (exception: Exception) {
            ConnectionTestResult(
                false,
                null,
                0,
                WriteProbeState.ReadOnly(exception.message ?: "连接失败"),
                exception.message ?: "连接失败",
            )
        }
    }

    // ── Transport ──────────────────────────────────────────────────────────────

    private suspend fun getJsonWithFallback(
        profile: ServerProfile,
        canonicalPath: String,
        legacyPath: String,
    ): JsonElement {
        val baseKey = profile.normalizedBaseUrl()
        // Once a server is marked legacy, the legacy path is tried first. A 404 there clears the
        // mark and retries the canonical path, so a server that gains canonical routes recovers on
        // its own.
        if (preferLegacySessionPaths[baseKey] == true) {
            return try {
                getJson(profile, legacyPath)
            } catch (error: ApiException) {
                if (error.status != 404) throw error
                preferLegacySessionPaths.remove(baseKey)
                getJson(profile, canonicalPath)
            }
        }
        return try {
            getJson(profile, canonicalPath)
        } catch (error: ApiException) {
            // Only a 404 triggers the legacy attempt. If the legacy path also fails, its exception
            // reaches the caller while the legacy mark stays set.
            if (error.status != 404) throw error
            preferLegacySessionPaths[baseKey] = true
            getJson(profile, legacyPath)
        }
    }

    private suspend fun getJson(profile: ServerProfile, pathAndQuery: String): JsonElement =
        withContext(Dispatchers.IO) {
            val url = buildUrl(profile, pathAndQuery)
                ?: throw ApiException(null, "服务地址无效")
            if (!MasterCodec.isValidBearerToken(profile.token)) {
                throw ApiException(400, "Bearer Token 格式无效（含非 ASCII 或空白控制字符）")
            }
            val request = try {
                // Read requests never send an Origin header, only Authorization when a token is
                // present.
                applyHeaders(Request.Builder().url(url), profile)
                    .header("Cache-Control", "no-cache")
                    .get()
                    .build()
            } catch (error: IllegalArgumentException) {
                throw ApiException(400, error.message ?: "请求头无效")
            }
            // The body is read in full before the status check so that error responses can supply
            // their own message.
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // Example: a 403 with body {"error":"forbidden"} throws ApiException(403,
                    // "forbidden"). A 502 with an HTML body throws with the message "HTTP 502".
                    val message = ((parseJsonOrNull(raw) as? JsonObject)
                        ?.get("error") as? JsonPrimitive)
                        ?.content
                        ?: "HTTP ${response.code}"
                    throw ApiException(response.code, message)
                }
                // Blank and unparsable bodies are thrown with the success status code.
                // fetchBriefing relies on this code being 200 when it decides whether to move on
                // to the next path.
                if (raw.isBlank()) {
                    throw ApiException(response.code, "服务端返回空响应")
                }
                try {
                    json.parseToJsonElement(raw)
                } catch (error: Exception) {
                    throw ApiException(response.code, "JSON 解析失败: ${error.message}")
                }
            }
        }

    private fun parseJsonOrNull(raw: String?): JsonElement? {
        // Null, empty and whitespace-only bodies all return null, as does any parse exception, so
        // callers never see a throw from here.
        if (raw.isNullOrBlank()) return null
        return try {
            json.parseToJsonElement(raw)
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        // Briefing JSON paths, tried in this order by fetchBriefing.
        private val BRIEFING_JSON_ROOTS = listOf(
            "/api/briefing.json",
            "/api/briefing",
            "/briefing.json",
            "/assets/briefing.json",
        )

        fun buildUrl(profile: ServerProfile, pathAndQuery: String): String? {
            val base = profile.normalizedBaseUrl()
            if (base.isBlank()) return null
            val parsed = base.toHttpUrlOrNull() ?: return null
            val trimmed = parsed.toString().trimEnd('/')
            // The path and query are appended verbatim, so callers must encode any segment
            // themselves, as the session methods do with encodeSegment.
            val rawPath = if (pathAndQuery.startsWith("/")) pathAndQuery else "/$pathAndQuery"
            return "$trimmed$rawPath"
        }

        fun applyHeaders(
            builder: Request.Builder,
            profile: ServerProfile,
            includeOriginIfNoToken: Boolean = false,
        ): Request.Builder {
            // The token is trimmed before use, so a token made only of whitespace counts as absent
            // and can lead to an Origin header instead.
            val token = profile.token.trim()
            if (token.isNotEmpty()) {
                builder.header("Authorization", "Bearer $token")
            } else if (includeOriginIfNoToken) {
                // Origin is sent only for master calls that have no token. If the base URL does
                // not parse, no Origin header is added and the request still proceeds.
                originHeader(profile)?.let { builder.header("Origin", it) }
            }
            return builder
        }

        fun originHeader(profile: ServerProfile): String? {
            val parsed = profile.normalizedBaseUrl().toHttpUrlOrNull() ?: return null
            val defaultPort = when (parsed.scheme) {
                "http" -> 80
                "https" -> 443
                else -> -1
            }
            val host = if (parsed.host.contains(":")) "[${parsed.host}]" else parsed.host
            val port = if (parsed.port == defaultPort) "" else ":${parsed.port}"
            return "${parsed.scheme}://$host$port"
        }

        /**
         * URLEncoder uses form encoding, which turns spaces into "+". A literal "+" is already
         * encoded as "%2B", so this replace affects only spaces: "a b+c" becomes "a%20b%2Bc".
         */
        private fun encodeSegment(value: String): String =
            URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")
    }
}
