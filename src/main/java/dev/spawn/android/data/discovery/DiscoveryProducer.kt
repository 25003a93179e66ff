/*
 * Gathers discovered Spawn servers into a map shared by concurrent probes and streams sorted
 * DiscoveryState snapshots to the producer scope. invoke publishes a starting state, probes saved
 * profiles and two fixed local addresses, waits for those probes, runs the mDNS and LAN pass, then
 * publishes a closing state with scanning off. Probes report through record, which merges into the
 * map under the mutex and republishes.
 */
package dev.spawn.android.data.discovery

import dev.spawn.android.data.model.ServerProfile
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Produces DiscoveryState snapshots: saved profiles and fixed local addresses are probed in
 * parallel, then mDNS and LAN candidates, then a final state with scanning off.
 */
internal class DiscoveryProducer(
    private val savedProfiles: List<ServerProfile>,
    private val engine: ServerDiscoveryEngine,
    private val includeLanScan: Boolean,
) {
    suspend operator fun invoke(scope: ProducerScope<DiscoveryState>) {
        // Insertion-ordered map keyed by normalized base URL; every read and write goes through
        // the mutex because probes run concurrently.
        val found = LinkedHashMap<String, DiscoveredServer>()
        val mutex = Mutex()

        publish(mutex, scope, found, scanning = true, message = "正在探测已保存与本机地址…")

        val fixedCandidates = listOf(
            ServerProfile(
                id = "probe-loopback",
                name = "本机 Spawn (127.0.0.1)",
                baseUrl = "http://127.0.0.1:8787",
            ),
            ServerProfile(
                id = "probe-emulator",
                name = "宿主机 (${System.getProperty("spawn.emulatorHost", "10.0.2.2")})",
                baseUrl = "http://${System.getProperty("spawn.emulatorHost", "10.0.2.2")}:8787",
            ),
        )

        // coroutineScope returns only after every probe launched in it finishes, so saved and
        // local results are in the map before discovery begins.
        coroutineScope {
            engine.probeSavedAndLocal(this, savedProfiles, fixedCandidates, found, mutex, scope)
        }

        scope.discoverAll(engine, mutex, found, includeLanScan)

        val finalCount = mutex.withLock { found.size }
        val finishMessage = if (finalCount > 0) {
            "发现 $finalCount 个可用 Spawn 服务"
        } else {
            "未自动发现 Spawn 服务（可扫码或手动输入）"
        }
        publish(mutex, scope, found, scanning = false, message = finishMessage)
    }
}

private suspend fun publish(
    mutex: Mutex,
    scope: ProducerScope<DiscoveryState>,
    found: LinkedHashMap<String, DiscoveredServer>,
    scanning: Boolean,
    message: String? = null,
) {
    // Sorts under the lock: READY servers first, then by source ordinal, then by lower latency, so
    // a READY server at 200 ms precedes a non-READY one at 5 ms.
    val servers = mutex.withLock {
        found.values.sortedWith(
            compareBy(
                { if (it.authState == DiscoveryAuthState.READY) 0 else 1 },
                { it.source.ordinal },
                { it.latencyMs },
            ),
        )
    }
    // trySend does not suspend and its result is ignored, so a snapshot that cannot be delivered
    // is dropped.
    scope.trySend(DiscoveryState(scanning = scanning, servers = servers, statusText = message))
}

internal suspend fun record(
    mutex: Mutex,
    found: LinkedHashMap<String, DiscoveredServer>,
    scope: ProducerScope<DiscoveryState>,
    server: DiscoveredServer,
) {
    // Servers are keyed by their normalized base URL so duplicates from different sources merge.
    val key = server.baseUrl.trim().trimEnd('/').lowercase()
    mutex.withLock {
        val existing = found[key]
        if (existing == null || ServerDiscoveryEngine.shouldReplace(existing, server)) {
            found[key] = server
        }
    }
    publish(mutex, scope, found, scanning = true, message = "正在扫描局域网与 mDNS 服务…")
}
