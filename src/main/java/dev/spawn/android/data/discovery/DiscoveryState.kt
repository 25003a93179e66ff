/*
 * A discovery scan's state: whether it is running, servers found and an optional status message.
 */
package dev.spawn.android.data.discovery

data class DiscoveryState(
    val scanning: Boolean = false,
    val servers: List<DiscoveredServer> = emptyList(),
    val statusText: String? = null,
)
