/*
 * Tests that TelemetryHistoryStore caps each node's series, merges a sample that arrives too close
 * to the previous one, and keeps lost nodes out of the cluster series.
 */
package dev.spawn.android.ui.nodes

import dev.spawn.android.data.model.NodeRow
import dev.spawn.android.data.model.NodeState
import dev.spawn.android.data.repository.TelemetryHistoryStore
import org.junit.Assert.assertEquals
import org.junit.Test

/** The per-node series behind the node cards' sparklines and the cluster CPU chart. */
class TelemetryHistoryStoreTest {
    /**
     * Every row has four cores, and only name, state and load1 vary, so the cluster figures depend
     * only on which nodes count.
     */
    private fun node(name: String, load: Double, state: NodeState = NodeState.LIVE) = NodeRow(
        name = name, state = state, arch = null, cores = 4, cpuLimit = null, memBytes = null,
        diskFreeBytes = null, gpu = null, sampledMs = null, lostSinceMs = null, transport = "ssh",
        mode = "direct", via = emptyList(), power = null, lowBatteryDrain = false,
        effectiveDrained = false, schedulable = null, load1 = load,
    )

    @Test
    fun keepsTheLastSamplesPerNodeAndLeavesLostNodesOutOfTheCluster() {
        val store = TelemetryHistoryStore()
        // Node a's load equals the step index, ten seconds apart, while b stays LOST.
        repeat(40) { i -> store.recordNodes(listOf(node("a", i.toDouble()), node("b", 1.0, NodeState.LOST)), nowMs = i * 10_000L) }
        // A sample within 1.5 s of the last one replaces it.
        val history = store.recordNodes(listOf(node("a", 3.0)), nowMs = 39 * 10_000L + 500)

        // Thirty-six values: samples 0 to 3 fall off the front, and 3.0 takes the place of 39.
        assertEquals((4..38).map { it.toDouble() } + 3.0, history.nodeLoads.getValue("a").map { it.value })
        // b was left out of the last call, yet its series keeps its full length.
        assertEquals(TelemetryHistoryStore.MAX_SAMPLES, history.nodeLoads.getValue("b").size)
        // The last two cluster values follow a alone, so b is excluded.
        assertEquals(listOf(38.0, 3.0), history.clusterCpuLoad.takeLast(2).map { it.value })
        // A load of 3.0 on a's four cores gives 75.
        assertEquals(75.0, history.clusterCpuPct.last().value, 0.0)
    }
}
