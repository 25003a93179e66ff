/*
 * Runs discovery over the current settings' profiles, optionally scanning the LAN, and hands every
 * emitted state to DiscoveryStateCollector.
 */
package dev.spawn.android.data.repository

import kotlin.jvm.internal.Ref

internal suspend fun SpawnRepository.collectDiscovery(
    includeLanScan: Boolean,
    autoConnectEpoch: Long?,
    switched: Ref.BooleanRef,
) {
    discoveryEngine.discover(_settings.value.profiles, includeLanScan).collect(
        DiscoveryStateCollector(this, autoConnectEpoch, switched),
    )
}
