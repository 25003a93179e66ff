/*
 * Receives each discovery state, publishes it to the repository's discovery value, then tries
 * auto-connecting from that state's server list.
 */
package dev.spawn.android.data.repository

import dev.spawn.android.data.discovery.DiscoveryState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class DiscoveryStateCollector(
    private val repository: SpawnRepository,
    private val autoConnectEpoch: Long?,
    private val switched: Ref.BooleanRef,
) : FlowCollector<DiscoveryState> {
    override suspend fun emit(value: DiscoveryState) {
        // Set before auto-connect runs, so observers see the new state before any connect work
        // begins.
        with(repository) { _discovery.value = value }
        with(repository) {
            autoConnectFrom(value.servers, autoConnectEpoch, switched)
        }
    }
}
