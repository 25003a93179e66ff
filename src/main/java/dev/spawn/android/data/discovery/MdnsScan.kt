/*
 * Looks up mDNS candidates and probes each base URL in its own coroutine, recording every non-null
 * result. The lookup and all probes run under one 2.6-second timeout, because each launch is a
 * child of the timeout scope.
 */
package dev.spawn.android.data.discovery

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import java.util.LinkedHashMap

internal suspend fun ProducerScope<DiscoveryState>.mdnsScan(
    engine: ServerDiscoveryEngine,
    mutex: Mutex,
    found: LinkedHashMap<String, DiscoveredServer>,
) {
    val context = engine.appContext
    // Without an app context, nothing is scanned.
    if (context != null) {
        // On timeout this yields null; anything already recorded stays in found.
        withTimeoutOrNull(2600L) {
            val candidates = engine.discoverMdnsCandidates(context)
            candidates.forEach { (baseUrl, serviceName) ->
                launch {
                    val probed = engine.probeEndpoint(
                        baseUrl = baseUrl,
                        source = DiscoverySource.MDNS,
                        defaultName = serviceName,
                    )
                    if (probed != null) record(mutex, found, this@mdnsScan, probed)
                }
            }
        }
    }
}
