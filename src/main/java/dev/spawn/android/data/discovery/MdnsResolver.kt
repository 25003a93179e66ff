/*
 * Drains the channel of found NSD services, resolving each new type and name pair one at a time
 * with an 800 ms timeout. Each resolved host and positive port becomes an http base URL that is
 * appended to results with a display name.
 */
package dev.spawn.android.data.discovery

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

internal class MdnsResolver(
    private val foundChannel: Channel<NsdServiceInfo>,
    private val results: MutableList<Pair<String, String>>,
    private val engine: ServerDiscoveryEngine,
    private val nsd: NsdManager,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val seen = HashSet<String>()
        for (info in foundChannel) {
            val key = "${info.serviceType}:${info.serviceName}"
            if (!seen.add(key)) continue
            // A resolve that times out yields null and the service is skipped.
            val resolved = withTimeoutOrNull(800) {
                engine.resolveServiceSequential(nsd, info)
            } ?: continue
            var host = resolved.host?.hostAddress ?: continue
            val port = resolved.port
            if (port <= 0) continue
            // IPv6 literals must be bracketed inside a URL.
            if (host.contains(":")) host = "[$host]"
            val baseUrl = "http://$host:$port"
            // A blank or missing service name falls back to the host string.
            results.add(baseUrl to (resolved.serviceName?.takeIf { it.isNotBlank() } ?: host))
        }
    }
}
