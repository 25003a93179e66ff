/*
 * Turns fleet-health and node-list samples into bounded time series. recordFleet feeds the memory
 * and agent series, and recordNodes feeds the per-node load and battery series plus the cluster
 * CPU and GPU aggregates. Each value passes through appendSample, which merges near-simultaneous
 * points and trims old ones. A new TelemetryHistory is then published under one lock, so calls may
 * come from any thread in any order.
 */
package dev.spawn.android.data.repository

import dev.spawn.android.data.model.FleetHealth
import dev.spawn.android.data.model.NodeRow
import dev.spawn.android.data.model.NodeState
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/** Accumulates live telemetry samples into bounded per-series histories. */
class TelemetryHistoryStore(
    private val maxSamples: Int = MAX_SAMPLES,
) {
    private val lock = Any()
    /**
     * Replaced whole on each record; lists and maps are copied rather than changed, so histories
     * already returned stay as they were.
     */
    private var snapshot = TelemetryHistory()

    fun current(): TelemetryHistory = synchronized(lock) { snapshot }

    fun clear(): TelemetryHistory = synchronized(lock) {
        snapshot = TelemetryHistory()
        snapshot
    }

    fun recordFleet(health: FleetHealth?, nowMs: Long = System.currentTimeMillis()): TelemetryHistory {
        // A null health changes nothing and returns the current snapshot.
        if (health == null) return current()
        // Uses the server's generation time; a missing, zero or negative value falls back to
        // nowMs.
        val sampledAt = health.generatedAtMs?.takeIf { it > 0 } ?: nowMs
        return synchronized(lock) {
            var memoryPct = snapshot.memoryPct
            var memoryUsedGib = snapshot.memoryUsedGib
            health.memory?.let { mem ->
                if (mem.totalBytes > 0L) {
                    // Example: total 16 GiB and available 4 GiB give 12 GiB used, so pct 75.0 and
                    // gib 12.0; available above total clamps used to zero.
                    val usedBytes = (mem.totalBytes - mem.availableBytes).coerceAtLeast(0L)
                    val pct = round1((usedBytes.toDouble() / mem.totalBytes * 100.0).coerceIn(0.0, 100.0))
                    val gib = round1(usedBytes.toDouble() / GIB_BYTES)
                    memoryPct = appendSample(memoryPct, sampledAt, pct)
                    memoryUsedGib = appendSample(memoryUsedGib, sampledAt, gib)
                }
            }
            // The agent count is appended for every non-null health, even when memory data is
            // missing.
            val activeAgents = appendSample(snapshot.activeAgents, sampledAt, health.live.toDouble())
            snapshot = snapshot.copy(
                memoryPct = memoryPct,
                memoryUsedGib = memoryUsedGib,
                activeAgents = activeAgents,
            )
            snapshot
        }
    }

    fun recordNodes(nodes: List<NodeRow>, nowMs: Long = System.currentTimeMillis()): TelemetryHistory {
        if (nodes.isEmpty()) return current()
        return synchronized(lock) {
            var clusterCpuLoad = snapshot.clusterCpuLoad
            var clusterCpuPct = snapshot.clusterCpuPct
            var gpuUtilPct = snapshot.gpuUtilPct
            // Copied so nodes absent from this call keep their series; no node entry is ever
            // removed here.
            val nodeLoads = snapshot.nodeLoads.toMutableMap()
            val nodeBattery = snapshot.nodeBattery.toMutableMap()
            var loadTotal = 0.0
            var capacityTotal = 0.0
            var measuredLive = false
            var gpuTotal = 0.0
            var measuredGpu = 0

            nodes.forEach { node ->
                val nodeSampledAt = node.sampledMs?.takeIf { it > 0 } ?: nowMs
                val load = node.load1
                // Negative, NaN or infinite loads are left out of both the node series and the
                // cluster totals.
                if (load != null && load.isFinite() && load >= 0.0) {
                    nodeLoads[node.name] = appendSample(
                        nodeLoads[node.name].orEmpty(),
                        nodeSampledAt,
                        round2(load),
                    )
                    // LOST nodes still get their own load point but are excluded from cluster load
                    // and capacity.
                    if (node.state != NodeState.LOST) {
                        loadTotal += load
                        measuredLive = true
                        // Capacity uses cpuLimit, then cores, else 0, so a node with neither adds
                        // load without adding capacity.
                        capacityTotal += (node.cpuLimit ?: node.cores?.toDouble() ?: 0.0).coerceAtLeast(0.0)
                    }
                }
                node.power?.batteryPct?.let { battery ->
                    nodeBattery[node.name] = appendSample(
                        nodeBattery[node.name].orEmpty(),
                        nodeSampledAt,
                        battery.toDouble(),
                    )
                }
                node.gpuUtilPct?.takeIf { it.isFinite() }?.let { gpuPct ->
                    gpuTotal += gpuPct.coerceIn(0.0, 100.0)
                    measuredGpu += 1
                }
            }

            // Cluster points are stamped with nowMs, not per-node sample times, so each call adds
            // one shared timestamp.
            if (measuredLive) {
                clusterCpuLoad = appendSample(clusterCpuLoad, nowMs, round2(loadTotal))
            }
            if (measuredLive && capacityTotal > 0.0) {
                // Example: loads 3.0 and 1.0 on two 4-core nodes give 4.0 / 8.0 * 100 = 50.0;
                // overcommit is capped at 200.
                val pct = (loadTotal / capacityTotal * 100.0).coerceIn(0.0, 200.0)
                clusterCpuPct = appendSample(clusterCpuPct, nowMs, round1(pct))
            }
            if (measuredGpu > 0) {
                gpuUtilPct = appendSample(
                    gpuUtilPct,
                    nowMs,
                    round1(gpuTotal / measuredGpu),
                )
            }

            snapshot = snapshot.copy(
                clusterCpuLoad = clusterCpuLoad,
                clusterCpuPct = clusterCpuPct,
                gpuUtilPct = gpuUtilPct,
                nodeLoads = nodeLoads,
                nodeBattery = nodeBattery,
            )
            snapshot
        }
    }

    /**
     * Drops non-finite values. A point within 1.5 s of the last one replaces it and keeps the
     * later timestamp: last at 10_000 and new at 11_000 leave one point at 11_000. The list is
     * then cut to the newest maxSamples points.
     */
    private fun appendSample(samples: List<TelemetryPoint>, timestampMs: Long, value: Double): List<TelemetryPoint> {
        if (!value.isFinite()) return samples
        val previous = samples.lastOrNull()
        val next = if (previous != null && abs(timestampMs - previous.timestampMs) < BURST_DEDUP_MS) {
            samples.dropLast(1) + TelemetryPoint(max(previous.timestampMs, timestampMs), value)
        } else {
            samples + TelemetryPoint(timestampMs, value)
        }
        return if (next.size > maxSamples) next.takeLast(maxSamples) else next
    }

    /**
     * Example: round1(47.26) = 473 / 10.0 = 47.3; round2 does the same to hundredths.
     */
    private fun round1(value: Double): Double = (value * 10.0).roundToInt() / 10.0
    private fun round2(value: Double): Double = (value * 100.0).roundToInt() / 100.0

    companion object {
        const val MAX_SAMPLES = 36
        private const val BURST_DEDUP_MS = 1_500L
        private const val GIB_BYTES = 1024.0 * 1024.0 * 1024.0
    }
}
