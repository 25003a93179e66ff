/*
 * Probes one LAN URL while holding a permit from the shared semaphore, which caps how many probes
 * run at once. It skips the URL when the shared found map already has its key, and passes any
 * server that answers to record.
 */
package dev.spawn.android.data.discovery

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

internal suspend fun ServerDiscoveryEngine.probeLanCandidate(
    semaphore: Semaphore,
    url: String,
    found: LinkedHashMap<String, DiscoveredServer>,
    mutex: Mutex,
    channelScope: ProducerScope<DiscoveryState>,
) {
    semaphore.withPermit {
        // The lookup lowercases the URL, so addresses that differ only in letter case count as one
        // entry.
        val alreadyFound = mutex.withLock { found.containsKey(url.lowercase()) }
        if (!alreadyFound) {
            probeEndpoint(
                baseUrl = url,
                source = DiscoverySource.LAN,
                defaultName = url.removePrefix("http://"),
                client = lanClient,
            )?.also { server -> record(mutex, found, channelScope, server) }
        }
    }
}
