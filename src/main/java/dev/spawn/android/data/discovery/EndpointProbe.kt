package dev.spawn.android.data.discovery

import dev.spawn.android.data.model.MasterCodec
import dev.spawn.android.data.model.ServerProfile
import dev.spawn.android.data.network.SpawnApiClient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Probes a single endpoint's `/api/fleet` to decide whether it is a Spawn server.
 */
internal class EndpointProbe(
    private val baseUrl: String,
    private val token: String,
    private val savedProfileId: String?,
    private val defaultName: String?,
    private val client: OkHttpClient,
    private val source: DiscoverySource,
    private val engine: ServerDiscoveryEngine,
) {
    /**
     * Probe one endpoint and measure `latencyMs` around the probe call.
     *
     * Outcomes (anything else -> null = "not a Spawn server"):
     *  - Invalid bearer token -> null, without any request.
     *  - 200 whose body has an `agents` array or `health` object -> READY.
     *  - 401/403 -> NEEDS_TOKEN if the body has a primitive `error` with non-null content, OR
     *    [ServerDiscoveryEngine.checkRootContainsSpawn] confirms the server.
     *  - Any other status -> null.
     *
     * The label is the non-blank default name, else the base URL without its scheme.
     */
    suspend operator fun invoke(): DiscoveredServer? {
        val normalized = baseUrl.trim().trimEnd('/')
        // The token is checked before anything else, so an invalid token never triggers a network
        // request.
        if (!MasterCodec.isValidBearerToken(token)) return null
        val profile = ServerProfile(
            id = savedProfileId ?: normalized,
            name = defaultName ?: normalized,
            baseUrl = normalized,
            token = token.trim(),
        )
        val url = SpawnApiClient.buildUrl(profile, "/api/fleet") ?: return null
        val request = try {
            SpawnApiClient.applyHeaders(Request.Builder().url(url), profile, false).get().build()
        } catch (e: IllegalArgumentException) {
            return null
        }
        // Timing starts after the request is built, so latency covers only the network call and
        // body read.
        val startNs = System.nanoTime()
        val (code, body) = try {
            client.newCall(request).execute().use { resp -> resp.code to (resp.body?.string().orEmpty()) }
        } catch (e: Exception) {
            return null
        }
        // Integer division truncates, so 1_500_000 ns gives 1 ms and 400_000 ns would give 0,
        // which is raised to 1.
        val latencyMs = ((System.nanoTime() - startNs) / 1_000_000L).coerceAtLeast(1L)
        val label = defaultName?.takeIf { it.isNotBlank() }
            ?: normalized.removePrefix("http://").removePrefix("https://")
        return when {
            code == 200 -> {
                val parsed = runCatching {
                    // A malformed body or non-object JSON becomes null instead of throwing.
                    engine.json.parseToJsonElement(body) as? JsonObject
                }.getOrNull() ?: return null
                val hasServerShape = parsed["agents"] is JsonArray || parsed["health"] is JsonObject
                if (!hasServerShape) return null
                // A body with only `health` reports 0 agents.
                val count = (parsed["agents"] as? JsonArray)?.size ?: 0
                DiscoveredServer(
                    baseUrl = normalized, name = label, source = source,
                    authState = DiscoveryAuthState.READY, latencyMs = latencyMs,
                    agentCount = count, savedProfileId = savedProfileId,
                )
            }
            code == 401 || code == 403 -> {
                val obj = runCatching {
                    engine.json.parseToJsonElement(body) as? JsonObject
                }.getOrNull()
                val hasErrorField = (obj?.get("error") as? JsonPrimitive)?.contentOrNull != null
                // The root check runs only when the body has no `error` field.
                val confirmed = hasErrorField || engine.checkRootContainsSpawn(profile, client)
                if (confirmed) {
                    DiscoveredServer(
                        baseUrl = normalized, name = label, source = source,
                        authState = DiscoveryAuthState.NEEDS_TOKEN, latencyMs = latencyMs, agentCount = null,
                        savedProfileId = savedProfileId,
                    )
                } else null
            }
            else -> null
        }
    }
}
