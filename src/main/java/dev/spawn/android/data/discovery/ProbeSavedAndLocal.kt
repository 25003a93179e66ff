/*
 * Starts one concurrent probe in the given scope for each saved profile, plus one for each local
 * candidate whose address no saved profile already covers, then waits for all of them. Each server
 * that answers is passed to record along with the shared map, mutex and channel. The returned list
 * holds null for every probe that found nothing.
 */
package dev.spawn.android.data.discovery

import dev.spawn.android.data.model.ServerProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex

internal suspend fun ServerDiscoveryEngine.probeSavedAndLocal(
    scope: CoroutineScope,
    savedProfiles: List<ServerProfile>,
    localCandidates: List<ServerProfile>,
    found: LinkedHashMap<String, DiscoveredServer>,
    mutex: Mutex,
    channelScope: ProducerScope<DiscoveryState>,
): List<Unit?> {
    // These are the lowercased, normalized saved addresses. For example, a local candidate that
    // differs from a saved profile only in case is filtered out and probed once, as SAVED.
    val savedEndpoints = savedProfiles.map { it.normalizedBaseUrl().lowercase() }.toSet()
    return (
        savedProfiles.map { profile ->
            scope.async {
                // Saved probes send the profile's token and id.
                probeEndpoint(
                    baseUrl = profile.normalizedBaseUrl(),
                    token = profile.token,
                    source = DiscoverySource.SAVED,
                    defaultName = profile.name,
                    savedProfileId = profile.id,
                )?.let { server -> record(mutex, found, channelScope, server) }
            }
        } +
            // Local candidates already covered by a saved profile are skipped
            localCandidates
                .filter { it.normalizedBaseUrl().lowercase() !in savedEndpoints }
                .map { profile ->
                    scope.async {
                        // Local probes send an empty token and no saved profile id.
                        probeEndpoint(
                            baseUrl = profile.normalizedBaseUrl(),
                            token = "",
                            source = DiscoverySource.LOCAL,
                            defaultName = profile.name,
                        )?.let { server -> record(mutex, found, channelScope, server) }
                    }
                }
        ).awaitAll()
}
