/*
 * Runs the mDNS scan and the LAN scan at the same time in one scope, both filling the same found
 * map guarded by one mutex, and returns only when both finish.
 */
package dev.spawn.android.data.discovery

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import java.util.LinkedHashMap

internal suspend fun ProducerScope<DiscoveryState>.discoverAll(
    engine: ServerDiscoveryEngine,
    mutex: Mutex,
    found: LinkedHashMap<String, DiscoveredServer>,
    includeLanScan: Boolean,
) = coroutineScope {
    val mdnsJob = launch { mdnsScan(engine, mutex, found) }
    val lanJob = launch { lanScan(includeLanScan, engine, mutex, found) }
    mdnsJob.join()
    lanJob.join()
}
