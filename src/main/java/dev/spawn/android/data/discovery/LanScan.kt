/*
 * Probes every distinct candidate built from the local IPv4 addresses on DEFAULT_SPAWN_PORT in
 * parallel. Each probe gets the shared gate, the found map, the mutex and the discovery
 * ProducerScope.
 */
package dev.spawn.android.data.discovery

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import java.util.LinkedHashMap

internal suspend fun ProducerScope<DiscoveryState>.lanScan(
    includeLanScan: Boolean,
    engine: ServerDiscoveryEngine,
    mutex: Mutex,
    found: LinkedHashMap<String, DiscoveredServer>,
) {
    // When the LAN scan is disabled, the function returns at once without probing.
    if (!includeLanScan) return

    val interfaceCandidates = ServerDiscoveryEngine.localIpv4Addresses(engine.appContext)
        .flatMap { ip -> ServerDiscoveryEngine.buildLanCandidates(ip, ServerDiscoveryEngine.DEFAULT_SPAWN_PORT) }
        .distinct()
    if (interfaceCandidates.isEmpty()) return

    // One 16-permit semaphore is shared by all probes.
    val gate = Semaphore(16)
    // Probes run as children of the LAN job's own scope.
    coroutineScope {
        // awaitAll throws on the first failed probe, and coroutineScope then cancels the remaining
        // probes.
        interfaceCandidates
            .map { candidate ->
                async {
                    // this@lanScan passes the outer ProducerScope rather than the async
                    // coroutine's scope.
                    engine.probeLanCandidate(gate, candidate, found, mutex, this@lanScan)
                }
            }
            .awaitAll()
    }
}
