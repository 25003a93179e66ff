package dev.spawn.android.data.discovery

import android.content.Context
import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import dev.spawn.android.data.model.ServerProfile
import dev.spawn.android.data.network.SpawnApiClient
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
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
    private val lanClient: OkHttpClient = defaultLanProbeClient(),
) {
    /**
     * Only the application context is kept, so the engine never holds on to a shorter-lived
     * context. When it is null, discovery covers saved profiles only.
     */
    private val appContext: Context? = context?.applicationContext

    /**
     * Unknown keys are ignored, so extra fields in a server's response do not make parsing fail.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    fun discover(
        savedProfiles: List<ServerProfile>,
        includeLanScan: Boolean = true,
    ): Flow<DiscoveryState> = channelFlow {
        val byUrl = ConcurrentHashMap<String, DiscoveredServer>()

        // Servers needing pairing sort last (false sorts before true), then by source ordinal,
        // then by case-insensitive name.
        fun currentState(phase: DiscoveryPhase, message: String? = null): DiscoveryState =
            DiscoveryState(
                phase = phase,
                servers = byUrl.values.sortedWith(
                    compareBy<DiscoveredServer> { it.authState == DiscoveryAuthState.REQUIRES_PAIRING }
                        .thenBy { it.source.ordinal }
                        .thenBy { it.displayName.lowercase() },
                ),
                message = message,
            )

        // Every call is made on Dispatchers.Main, so this read-then-write on the map is never
        // interleaved. A replacement keeps the earlier non-blank id.
        fun publishOrMerge(server: DiscoveredServer, phase: DiscoveryPhase) {
            val key = server.baseUrl
            val existing = byUrl[key]
            val next = when {
                existing == null -> server
                shouldReplace(existing, server) -> server.copy(
                    id = existing.id.takeIf { it.isNotBlank() } ?: server.id,
                )
                else -> existing
            }
            byUrl[key] = next
            trySend(currentState(phase))
        }

        // The first emission comes before any probe, with an empty server list.
        trySend(currentState(DiscoveryPhase.PROBING_SAVED))

        coroutineScope {
            val savedJobs = savedProfiles.mapNotNull { profile ->
                val base = profile.baseUrl.trim().ifBlank { return@mapNotNull null }
                async(Dispatchers.IO) {
                    val result = probeEndpoint(
                        baseUrl = base,
                        token = profile.token,
                        source = DiscoverySource.SAVED_PROFILE,
                        defaultName = profile.name.ifBlank { null },
                        savedProfileId = profile.id,
                        client = probeClient,
                    )
                    withContext(Dispatchers.Main) {
                        publishOrMerge(result, DiscoveryPhase.PROBING_SAVED)
                    }
                }
            }
            // Saved profiles are all published before mDNS and LAN start, so later results merge
            // against them. The mDNS and LAN jobs then run concurrently.
            savedJobs.awaitAll()

            val mdnsJob = async(Dispatchers.IO) {
                val ctx = appContext ?: return@async
                trySend(currentState(DiscoveryPhase.SCANNING_MDNS))
                val discovered = discoverMdnsCandidates(ctx)
                for ((url, name) in discovered) {
                    val result = probeEndpoint(
                        baseUrl = url,
                        source = DiscoverySource.MDNS,
                        defaultName = name.ifBlank { null },
                        client = probeClient,
                    )
                    withContext(Dispatchers.Main) {
                        publishOrMerge(result, DiscoveryPhase.SCANNING_MDNS)
                    }
                }
            }

            val lanJob = async(Dispatchers.IO) {
                // Without a context, there are no local addresses to scan, so the LAN phase is
                // skipped.
                if (!includeLanScan) return@async
                val ctx = appContext ?: return@async
                val localIps = localIpv4Addresses(ctx)
                val candidates = localIps.flatMap { buildLanCandidates(it) }.distinct()
                if (candidates.isEmpty()) return@async
                withContext(Dispatchers.Main) {
                    trySend(currentState(DiscoveryPhase.SCANNING_LAN, "probing ${candidates.size} hosts"))
                }
                // Batches of 24 cap the number of concurrent connections. A single /24 gives 253
                // hosts, which is 10 full batches and one of 13.
                candidates.chunked(24).forEach { batch ->
                    batch.map { url ->
                        async {
                            // Only READY hosts from the scan are published. Unreachable or
                            // pairing-required LAN hits are dropped.
                            probeEndpoint(
                                baseUrl = url,
                                source = DiscoverySource.LAN,
                                client = lanClient,
                            ).takeIf { it.authState == DiscoveryAuthState.READY }
                                ?.let { server ->
                                    withContext(Dispatchers.Main) {
                                        publishOrMerge(server, DiscoveryPhase.SCANNING_LAN)
                                    }
                                }
                        }
                    }.awaitAll()
                }
            }

            mdnsJob.await()
            lanJob.await()
        }

        // COMPLETE is sent only after both the mDNS and LAN jobs have finished.
        trySend(currentState(DiscoveryPhase.COMPLETE))
    }

    suspend fun probeEndpoint(
        baseUrl: String,
        token: String = "",
        source: DiscoverySource = DiscoverySource.LAN,
        defaultName: String? = null,
        savedProfileId: String? = null,
        client: OkHttpClient = probeClient,
    ): DiscoveredServer = withContext(Dispatchers.IO) {
        val normalized = baseUrl.trim().removeSuffix("/")
        val rootOk = checkRootContainsSpawn(ServerProfile(baseUrl = normalized, token = token), client)
        val info = SpawnApiClient.detectServers(normalized, token, json, client)
        val name = info?.name?.takeIf { it.isNotBlank() }
            ?: defaultName?.takeIf { it.isNotBlank() }
            ?: normalized.removePrefix("http://").removePrefix("https://").substringBefore('/')
        val authState = info?.authState ?: DiscoveryAuthState.UNREACHABLE
        // Either check can mark the server reachable. When detectServers gives nothing, the auth
        // state is still UNREACHABLE even if the root page matched.
        val reachable = rootOk || info != null
        DiscoveredServer(
            id = info?.id?.takeIf { it.isNotBlank() } ?: normalized,
            name = name,
            source = source,
            baseUrl = normalized,
            reachable = reachable,
            authState = if (reachable) authState else DiscoveryAuthState.UNREACHABLE,
            version = info?.version,
            capabilities = info?.capabilities,
            savedProfileId = savedProfileId,
        )
    }

    /**
     * Network errors, non-2xx responses and a missing body all count as false. Otherwise the
     * result is a case-insensitive "spawn" substring test on the body.
     */
    private fun checkRootContainsSpawn(profile: ServerProfile, client: OkHttpClient): Boolean {
        val url = SpawnApiClient.buildUrl(profile, "/") ?: return false
        val request = Request.Builder().url(url).get().build()
        return runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@runCatching false
                response.body?.string()?.contains("spawn", ignoreCase = true) == true
            }
        }.getOrElse { false }
    }

    private suspend fun discoverMdnsCandidates(context: Context): List<Pair<String, String>> {
        val nsd = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return emptyList()
        // The channel is unbounded, so sends from listener callbacks never block or fail before
        // close. After close, late finds are silently dropped.
        val found = Channel<NsdServiceInfo>(Channel.UNLIMITED)
        val listeners = mutableListOf<NsdManager.DiscoveryListener>()
        val results = mutableListOf<Pair<String, String>>()

        fun startListener(serviceType: String, filterSpawn: Boolean) {
            val listener = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(regType: String) {}

                override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                    val name = serviceInfo.serviceName.orEmpty()
                    if (filterSpawn && !name.contains("spawn", ignoreCase = true)) return
                    found.trySend(serviceInfo)
                }

                override fun onServiceLost(serviceInfo: NsdServiceInfo) {}

                override fun onDiscoveryStopped(serviceType: String) {}

                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}

                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            }
            // Only listeners whose discovery actually started are recorded, so the cleanup stops
            // only those.
            runCatching { nsd.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener) }
                .onSuccess { listeners.add(listener) }
        }

        startListener("_spawn._tcp.", filterSpawn = false)
        // Generic HTTP services are kept only when their name mentions "spawn".
        startListener("_http._tcp.", filterSpawn = true)

        try {
            kotlinx.coroutines.coroutineScope {
                val resolver = launch(Dispatchers.IO) {
                    // Services are resolved one at a time, in the order they were found.
                    for (info in found) {
                        val resolved = runCatching { resolveServiceSequential(nsd, info) }
                            .getOrNull()
                            ?: continue
                        @Suppress("DEPRECATION")
                        val host = resolved.host?.hostAddress ?: continue
                        if (host.isBlank()) continue
                        // A port of zero or less falls back to DEFAULT_SPAWN_PORT. Ports 80 and
                        // 443 are left out of the URL, but the scheme stays http.
                        val port = resolved.port.takeIf { it > 0 } ?: DEFAULT_SPAWN_PORT
                        val url = if (port == 80 || port == 443) {
                            "http://$host"
                        } else {
                            "http://$host:$port"
                        }
                        results.add(url to (resolved.serviceName ?: ""))
                    }
                }
                // Results are collected for 2.5 s. After close, the resolver still drains anything
                // already queued, so this step can run longer.
                delay(2500)
                found.close()
                resolver.join()
            }
        } finally {
            // This runs on cancellation too, so discovery listeners are never left running.
            listeners.forEach { runCatching { nsd.stopServiceDiscovery(it) } }
        }
        // Duplicate URLs keep the first service name seen.
        return results.distinctBy { it.first }
    }

    private suspend fun resolveServiceSequential(
        nsd: NsdManager,
        info: NsdServiceInfo,
    ): NsdServiceInfo? = suspendCancellableCoroutine { cont ->
        @Suppress("DEPRECATION")
        val listener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                cont.resume(null)
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                cont.resume(serviceInfo)
            }
        }
        // If starting the resolve throws, the coroutine resumes with null instead of waiting
        // forever.
        runCatching { @Suppress("DEPRECATION") nsd.resolveService(info, listener) }
            .onFailure { if (cont.isActive) cont.resume(null) }
    }

    companion object {
        const val DEFAULT_SPAWN_PORT = 8787

        fun defaultProbeClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(800, TimeUnit.MILLISECONDS)
            .readTimeout(4000, TimeUnit.MILLISECONDS)
            .callTimeout(5000, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build()

        /**
         * Timeouts are shorter than the probe client's because hundreds of hosts may be tried.
         * callTimeout bounds the whole call.
         */
        fun defaultLanProbeClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(350, TimeUnit.MILLISECONDS)
            .readTimeout(2000, TimeUnit.MILLISECONDS)
            .callTimeout(2800, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build()

        /**
         * A differing auth state is replaced only by a READY candidate. With equal states, the
         * lower source ordinal wins, so reordering DiscoverySource changes the priority.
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
            val octets = parts.map { it.toIntOrNull() ?: return emptyList() }
            if (octets.any { it !in 0..255 }) return emptyList()
            // Accepted ranges are 10/8, 192.168/16 and 172.16–31. Every range is scanned as a /24
            // around the given address.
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

        private fun localIpv4Addresses(context: Context?): List<String> {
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
            // Interfaces are enumerated only when the active network gives no usable IPv4 address.
            // The set removes duplicates across interfaces.
            if (results.isEmpty()) {
                runCatching {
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
