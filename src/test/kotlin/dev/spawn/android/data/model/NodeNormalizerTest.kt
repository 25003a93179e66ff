/*
 * Feeds NodeNormalizer one nodes payload plus a map of load values by node name, then checks the
 * rows and their display helpers. The rows cover filtering out unwanted states, sorting by name,
 * CPU quota parsing, memory, GPU summaries, reach text and power text.
 */
package dev.spawn.android.data.model

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NodeNormalizerTest {
    @Test
    fun nodes() {
        val rows = NodeNormalizer.normalizeNodes(Json.parseToJsonElement("""{"nodes":[
            {"name":"b","state":"live","cores":2,"cpu_max":"150000 100000","mem_total":8,"mem_max":4,
             "heartbeat":{"at_ms":9,"load1":1.2},"load1":3.0,"via":["hop",""],
             "gpu":[{"name":"NVIDIA GeForce RTX 4090","memory_mb":24576,"util_pct":40,"mem_used_mb":10},
                    {"memory_mb":8192,"utilization":55}],
             "power":{"on_ac":false,"battery_pct":100.4,"remaining_mins":270}},
            {"name":"a","state":"drained","mem_max":4,"cpu_max":"max 100000","power":{"charging":true}},
            {"name":"c","state":"gone"}, {"state":"live"}]}"""), mapOf("a" to 0.7, "b" to 9.0))
        // The gone node and the nameless one are dropped, and the rest are sorted by name.
        assertEquals(listOf("a", "b"), rows.map { it.name })
        val (a, b) = rows
        // Node a: a "max" quota gives no CPU limit, it has no mem_total, and with no heartbeat its
        // load comes from the passed map.
        assertEquals(listOf(null, null, null, 0.7), listOf(a.cpuLimit, a.memBytes, a.power, a.load1))
        assertTrue(a.effectiveDrained)
        // A quota of 150000 over a period of 100000 is a 1.5-core limit, shown beside the 2 cores.
        assertEquals("2 (限额 1.5)", b.coresText())
        assertEquals(4L, b.memBytes)
        // The first GPU name is shortened and 24576 MB shows as 24G; utilisation 40 and 55
        // averages to 47.5, and 24576 + 8192 MB sums to 32 GB.
        assertEquals(listOf("RTX 4090 24G", 47.5, 32, 10.0), listOf(b.gpu, b.gpuUtilPct, b.gpuVramGb, b.gpuMemUsedMb))
        // The heartbeat's time and load1 win over the top-level load1 of 3.0 and the map's 9.0.
        assertEquals(listOf(9L, 1.2), listOf(b.sampledMs, b.load1))
        assertEquals("ssh/relay", b.reachText())
        // battery_pct 100.4 prints as 100, on_ac false is discharging, and 270 minutes prints as
        // 4h30m.
        assertEquals("电池 100% 放电中 4h30m", b.power?.powerText())
        assertEquals(PowerTone.DRAINING, b.powerTone())
        // A nodes field that is an object rather than an array makes normalizeNodes throw.
        assertTrue(runCatching { NodeNormalizer.normalizeNodes(Json.parseToJsonElement("""{"nodes":{}}""")) }.isFailure)
    }
}
