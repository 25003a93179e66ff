/*
 * One server found by discovery, with its source, token need and measured latency.
 */
package dev.spawn.android.data.discovery

data class DiscoveredServer(
    val baseUrl: String,
    val name: String,
    val source: DiscoverySource,
    val authState: DiscoveryAuthState,
    val latencyMs: Long,
    val agentCount: Int? = null,
    val savedProfileId: String? = null,
)
