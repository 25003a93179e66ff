/*
 * Finds Spawn servers and reports them progressively. Saved profiles, mDNS, a LAN address sweep
 * and manual probes feed a single flow. `discover` hands its channelFlow scope and this engine to
 * `DiscoveryProducer`, and `probeEndpoint` runs `EndpointProbe` on the IO dispatcher. The internal
 * members are shared state and helpers for those collaborators: the application context, the JSON
 * parser, the LAN client, the root-page check and mDNS lookup. The companion holds stateless
 * rules: identity keys, timeout presets, which duplicate wins, LAN candidate generation and local
 * IPv4 lookup.
 */
package dev.spawn.android.data.discovery

import android.content.Context
import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import dev.spawn.android.data.model.ServerProfile
import dev.spawn.android.data.network.SpawnApiClient
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlin.coroutines.resume
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Unified discovery for saved profiles, mDNS (`_spawn._tcp`), LAN candidate scan, and optional manual probe.
 * Updates progressively via [Flow].
 */
class ServerDiscoveryEngine(
    context: Context? = null,
    private val probeClient: OkHttpClient = defaultProbeClient(),
    internal val lanClient: OkHttpClient = defaultLanProbeClient(),
) {
    /**
     * Null when no context was given; the mDNS and connectivity lookups need a context.
     */
    internal val appContext: Context? = context?.applicationContext

    /**
     * Responses may carry extra fields or relaxed syntax without failing to parse.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    fun discover(
        savedProfiles: List<ServerProfile>,
        includeLanScan: Boolean = true,
    ): Flow<DiscoveryState> = channelFlow {
        // channelFlow is cold, so every collection starts a fresh producer that emits into this
        // collector's channel.
        DiscoveryProducer(savedProfiles, this@ServerDiscoveryEngine, includeLanScan)(this)
    }

    /** Probes one endpoint through [EndpointProbe]; null when it is not a Spawn server. */
    suspend fun probeEndpoint(
        baseUrl: String,
        token: String = "",
        source: DiscoverySource = DiscoverySource.LAN,
        defaultName: String? = null,
        savedProfileId: String? = null,
        client: OkHttpClient = probeClient,
    ): DiscoveredServer? = withContext(Dispatchers.IO) {
        // The IO dispatcher keeps the probe's blocking network work off the caller's thread.
        EndpointProbe(baseUrl, token, savedProfileId, defaultName, client, source, this@ServerDiscoveryEngine)()
    }

    internal fun checkRootContainsSpawn(profile: ServerProfile, client: OkHttpClient): Boolean {
        // An unbuildable URL counts as not Spawn, and no request is sent.
        val url = SpawnApiClient.buildUrl(profile, "/") ?: return false
        val request = Request.Builder().url(url).get().build()
        // Timeouts and connection errors become false rather than propagating; `use` closes the
        // response on every path.
        return runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@runCatching false
                // A missing body yields false; a successful page passes if "spawn" appears
                // anywhere in it, in any case.
                response.body?.string()?.contains("spawn", ignoreCase = true) == true
            }
        }.getOrElse { false }
    }

    internal suspend fun discoverMdnsCandidates(context: Context): List<Pair<String, String>> {
        val nsd = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return emptyList()
        // The NSD callbacks are not coroutines; an unlimited buffer means `trySend` never fails
        // for lack of capacity.
        val found = Channel<NsdServiceInfo>(Channel.UNLIMITED)
        val listeners = mutableListOf<NsdManager.DiscoveryListener>()
        val results = mutableListOf<Pair<String, String>>()

        fun startListener(serviceType: String, filterSpawn: Boolean) {
            val listener = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(regType: String) {}

                override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                    val name = serviceInfo.serviceName.orEmpty()
                    // Only the generic HTTP browse is filtered by name; the dedicated Spawn type
                    // passes every service.
                    if (filterSpawn && !name.contains("spawn", ignoreCase = true)) return
                    found.trySend(serviceInfo)
                }

                override fun onServiceLost(serviceInfo: NsdServiceInfo) {}

                override fun onDiscoveryStopped(serviceType: String) {}

                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}

                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            }
            // A listener whose start threw is never recorded, so the cleanup below never tries to
            // stop it.
            runCatching { nsd.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener) }
                .onSuccess { listeners.add(listener) }
        }

        // Both browses run at once and share the same channel.
        startListener("_spawn._tcp.", filterSpawn = false)
        startListener("_http._tcp.", filterSpawn = true)

        try {
            return coroutineScope {
                MdnsCandidatesCollector(found, results, this@ServerDiscoveryEngine, nsd)(this)
            }
        } finally {
            // Runs on success, failure and cancellation. Each stop is guarded so one failure does
            // not skip the rest.
            listeners.forEach { runCatching { nsd.stopServiceDiscovery(it) } }
        }
    }

    internal suspend fun resolveServiceSequential(
        nsd: NsdManager,
        info: NsdServiceInfo,
    ): NsdServiceInfo? = suspendCancellableCoroutine { cont ->
        val listener = ResolveSequentialListener(cont)
        // When `resolveService` throws, the coroutine resumes with null. The `isActive` check
        // avoids resuming a continuation that is already completed or cancelled.
        runCatching { @Suppress("DEPRECATION") nsd.resolveService(info, listener) }
            .onFailure { if (cont.isActive) cont.resume(null) }
    }

    companion object {
        const val DEFAULT_SPAWN_PORT = 8787

        /**
         * What makes a saved profile and a discovered server the same host: the normalized base
         * URL, lower-cased, without a trailing '/'.
         */
        fun identityKey(profile: ServerProfile): String = identityKey(profile.baseUrl)

        fun identityKey(baseUrl: String): String =
            ServerProfile.normalizeBaseUrl(baseUrl).trimEnd('/').lowercase()

        /**
         * Retries are off, so an unreachable host fails once; the call timeout caps connect, read
         * and body together at 5 s.
         */
        fun defaultProbeClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(800, TimeUnit.MILLISECONDS)
            .readTimeout(4000, TimeUnit.MILLISECONDS)
            .callTimeout(5000, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build()

        /**
         * Tighter than the probe client because a sweep may try up to 254 hosts.
         */
        fun defaultLanProbeClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(350, TimeUnit.MILLISECONDS)
            .readTimeout(2000, TimeUnit.MILLISECONDS)
            .callTimeout(2800, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build()

        /**
         * Differing auth states decide alone: the candidate wins only if it is READY. Equal states
         * fall back to the source enum order, where an earlier constant wins and a tie keeps the
         * existing entry.
         */
        internal fun shouldReplace(existing: DiscoveredServer, candidate: DiscoveredServer): Boolean {
            val existingAuth = existing.authState
            val candidateAuth = candidate.authState
            if (existingAuth != candidateAuth) {
                return candidate.authState == DiscoveryAuthState.READY
            }
            return candidate.source.ordinal < existing.source.ordinal
        }

        /** Builds `http://<ip>:<port>` candidates for a private /24 that includes [localIpv4], excluding itself. */
        internal fun buildLanCandidates(localIpv4: String, port: Int = DEFAULT_SPAWN_PORT): List<String> {
            val parts = localIpv4.trim().split('.')
            if (parts.size != 4) return emptyList()
            // A non-numeric part returns from the whole function, not just the lambda.
            val octets = parts.map { it.toIntOrNull() ?: return emptyList() }
            if (octets.any { it !in 0..255 }) return emptyList()
            if (octets[0] != 10 && !(octets[0] == 192 && octets[1] == 168) && octets[0] != 172) {
                return emptyList()
            }
            if (octets[0] == 172 && octets[1] !in 16..31) return emptyList()
            val subnet = "${octets[0]}.${octets[1]}.${octets[2]}"
            val self = octets[3]
            return (1..254).filter { it != self }.map { host ->
                "http://$subnet.$host:$port"
            }
        }

        /**
         * Returns IPv4 text addresses, excluding loopback, from the active network, falling back
         * to all interfaces that are up.
         */
        internal fun localIpv4Addresses(context: Context?): List<String> {
            // The property spawn.lanAddresses, when set, stands for the device's own addresses
            // (comma-separated; empty = none).
            System.getProperty("spawn.lanAddresses")?.let { listed ->
                return listed.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            }
            // A set drops duplicate addresses, and Kotlin's default set keeps them in the order
            // they were found.
            val results = mutableSetOf<String>()
            context?.let { ctx ->
                runCatching {
                    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    val network = cm?.activeNetwork
                    val properties = network?.let { cm.getLinkProperties(it) }
                    properties?.linkAddresses.orEmpty().forEach { linkAddress ->
                        val address = linkAddress.address
                        if (address is Inet4Address && !address.isLoopbackAddress) {
                            address.hostAddress?.let { results.add(it) }
                        }
                    }
                }
            }
            // The interface enumeration runs only when the active network gave nothing or could
            // not be read.
            if (results.isEmpty()) {
                runCatching {
                    // A null enumeration ends this block quietly, and the function returns an
                    // empty list.
                    val ifaces = NetworkInterface.getNetworkInterfaces() ?: return@runCatching
                    while (ifaces.hasMoreElements()) {
                        val iface = ifaces.nextElement()
                        if (!iface.isUp || iface.isLoopback) continue
                        val addrs = iface.inetAddresses
                        while (addrs.hasMoreElements()) {
                            val addr = addrs.nextElement()
                            if (addr is Inet4Address && !addr.isLoopbackAddress) {
                                addr.hostAddress?.let { results.add(it) }
                            }
                        }
                    }
                }
            }
            return results.toList()
        }
    }
}
