package dev.spawn.android.data.discovery

import dev.spawn.android.data.model.ServerProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Produces DiscoveryState snapshots: saved profiles and fixed local addresses are probed in
 * parallel, then mDNS candidates, then a final state with scanning off.
 */
private class ServerDiscoveryEngineDiscoverProducer(
    private val savedProfiles: List<ServerProfile>,
    private val engine: ServerDiscoveryEngine,
    private val includeLanScan: Boolean,
) {
    suspend operator fun invoke(scope: kotlinx.coroutines.channels.ProducerScope<DiscoveryState>) {
        val found = LinkedHashMap<String, DiscoveredServer>()
        val mutex = Mutex()

        // Sends an empty list first so collectors see scanning start before any probe answers.
        publish(mutex, scope, found, scanning = true, message = "正在探测已保存与本机地址…")

        val fixedCandidates = listOf(
            ServerProfile(
                id = "probe-loopback",
                name = "本机 Spawn (127.0.0.1)",
                baseUrl = "http://127.0.0.1:8787",
            ),
            ServerProfile(
                id = "probe-emulator",
                name = "宿主机 (10.0.2.2)",
                baseUrl = "http://10.0.2.2:8787",
            ),
        )

        coroutineScope {
            val jobs = buildList {
                savedProfiles.forEach { profile ->
                    add(async {
                        engine.probeEndpoint(
                            baseUrl = profile.baseUrl,
                            name = profile.name,
                            source = DiscoverySource.SAVED_PROFILE,
                            savedId = profile.id,
                        )?.let { record(mutex, found, scope, it) }
                    })
                }
                fixedCandidates.forEach { candidate ->
                    add(async {
                        engine.probeEndpoint(
                            baseUrl = candidate.baseUrl,
                            name = candidate.name,
                            source = DiscoverySource.LOCAL_PROBE,
                        )?.let { record(mutex, found, scope, it) }
                    })
                }
            }
            // The first phase finishes before mDNS starts; awaitAll rethrows the first failure and
            // cancels the other probes.
            jobs.awaitAll()
        }

        coroutineScope {
            scanLan(engine, mutex, found, scope, includeLanScan)
        }

        // Read under the lock so the count matches the map the final publish sorts.
        val finalCount = mutex.withLock { found.size }
        val finishMessage = if (finalCount > 0) {
            "发现 $finalCount 个可用 Spawn 服务"
        } else {
            "未自动发现 Spawn 服务（可扫码或手动输入）"
        }
        publish(mutex, scope, found, scanning = false, message = finishMessage)
        // Keeps the producer open after the final state until the collector cancels.
        awaitClose { }
    }

    companion object {
        private suspend fun publish(
            mutex: Mutex,
            scope: ProducerScope<DiscoveryState>,
            found: LinkedHashMap<String, DiscoveredServer>,
            scanning: Boolean,
            message: String? = null,
        ) {
            val servers = mutex.withLock {
                // READY servers come first, then by DiscoverySource declaration order, then lowest
                // latency.
                found.values.sortedWith(
                    compareBy(
                        { if (it.authState == DiscoveryAuthState.READY) 0 else 1 },
                        { it.source.ordinal },
                        { it.latencyMs },
                    ),
                )
            }
            // trySend never suspends; a dropped snapshot loses nothing, because every later one
            // carries the whole list.
            scope.trySend(DiscoveryState(isScanning = scanning, servers = servers, message = message))
        }

        private suspend fun record(
            mutex: Mutex,
            found: LinkedHashMap<String, DiscoveredServer>,
            scope: ProducerScope<DiscoveryState>,
            server: DiscoveredServer,
        ) {
            // Servers are keyed by their normalized base URL so duplicates from different sources merge.
            val key = server.baseUrl.trim().trimEnd('/').lowercase()
            // Probes call this concurrently, so every map access goes through the same mutex.
            mutex.withLock {
                val existing = found[key]
                // The first server for a key stays unless shouldReplace prefers the newcomer.
                if (existing == null || ServerDiscoveryEngine.shouldReplace(existing, server)) {
                    found[key] = server
                }
            }
            publish(mutex, scope, found, scanning = true, message = "正在扫描局域网与 mDNS 服务…")
        }

        private suspend fun CoroutineScope.scanLan(
            engine: ServerDiscoveryEngine,
            mutex: Mutex,
            found: LinkedHashMap<String, DiscoveredServer>,
            scope: ProducerScope<DiscoveryState>,
            includeLanScan: Boolean,
        ) {
            // With LAN scanning off the list is empty and awaitAll returns at once.
            val candidates = if (includeLanScan) engine.discoverMdnsCandidates() else emptyList()
            candidates.map { (baseUrl, name) ->
                async {
                    engine.probeEndpoint(
                        baseUrl = baseUrl,
                        name = name,
                        source = DiscoverySource.MDNS,
                    )?.let { record(mutex, found, scope, it) }
                }
            }.awaitAll()
        }
    }
}
