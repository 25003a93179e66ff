package dev.spawn.android.data.repository

import dev.spawn.android.data.discovery.DiscoveryAuthState
import dev.spawn.android.data.discovery.DiscoveryState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class SpawnRepositoryStartDiscoveryInternal1Collector(
    private val repository: SpawnRepository,
    private val autoConnectEpoch: Long?,
    private val switched: Ref.BooleanRef,
) : FlowCollector<DiscoveryState> {
    override suspend fun emit(value: DiscoveryState) {
        // Every emission is published, even when no auto-switch follows.
        with(repository) { _discovery.value = value }
        with(repository) {
            // switched is shared by reference, so at most one auto-switch happens for all
            // emissions of this run.
            if (autoConnectEpoch != null && !switched.element) {
                // Auto-switch: only switches when profile epoch unchanged and no fleet data is loaded
                val currentEpoch = profileEpoch.get()
                if (currentEpoch == autoConnectEpoch &&
                    _fleet.value.data == null
                ) {
                    // Pick the first discovered server whose auth state is READY.
                    val candidate = value.servers.firstOrNull {
                        it.authState == DiscoveryAuthState.READY
                    }
                    if (candidate != null) {
                        // The flag is set before selecting, so a later emission cannot switch a
                        // second time.
                        switched.element = true
                        val savedId = candidate.savedProfileId
                        // A server with a saved profile reuses it; otherwise a new profile is
                        // saved from its name and base URL.
                        if (savedId != null) selectProfile(savedId)
                        else saveAndSelectProfile(candidate.name, candidate.baseUrl, "")
                        _autoConnectNotice.value = "已自动连接 ${candidate.name} (${candidate.latencyMs}ms)"
                    }
                }
            }
        }
    }
}
