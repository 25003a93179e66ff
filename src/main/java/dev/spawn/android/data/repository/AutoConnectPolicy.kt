package dev.spawn.android.data.repository

import dev.spawn.android.data.discovery.DiscoveredServer
import dev.spawn.android.data.discovery.DiscoveryAuthState
import dev.spawn.android.data.discovery.ServerDiscoveryEngine

/** What a discovery pass does about the active profile. */
sealed interface AutoConnectDecision {
    data object Stay : AutoConnectDecision
    data class Connect(val name: String, val url: String, val token: String) : AutoConnectDecision
}

/**
 * Auto-connect replaces only a default placeholder without a token, and only with the first ready
 * discovered server that is not saved yet.
 */
object AutoConnectPolicy {
    fun evaluate(
        probes: List<DiscoveredServer>,
        activeIsDefault: Boolean,
        availableIdentityKeys: Set<String>,
        activeHasConnectedHost: Boolean,
    ): AutoConnectDecision {
        if (!activeIsDefault || activeHasConnectedHost) return AutoConnectDecision.Stay
        val server = probes.firstOrNull {
            it.authState == DiscoveryAuthState.READY &&
                ServerDiscoveryEngine.identityKey(it.baseUrl) !in availableIdentityKeys
        } ?: return AutoConnectDecision.Stay
        return AutoConnectDecision.Connect(server.name, server.baseUrl, "")
    }
}
