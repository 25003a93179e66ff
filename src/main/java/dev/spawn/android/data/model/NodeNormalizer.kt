/*
 * Turns a nodes JSON response into NodeRow values sorted by name, skipping entries that are not
 * objects or lack a name or a recognized state. normalizeNodes walks each entry and picks values
 * from the heartbeat block, the node itself or a caller-supplied load map. It hands CPU, GPU and
 * power parsing to the helper functions, which callers can also use on their own.
 */
package dev.spawn.android.data.model

import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull

/**
 * Normalizes the nodes wire response into a NodeRow list sorted by name.
 */
object NodeNormalizer {

    /**
     * Any transport outside this set, including a missing one, falls back to ssh.
     */
    private val TRANSPORTS = setOf("ssh", "tcp", "udp", "coord")
    /**
     * A mode outside this set is inferred from via instead.
     */
    private val MODES = setOf("direct", "relay", "hole_punch")

    /**
     * GPU figures combined across all array entries; each field stays null when no entry supplies
     * it.
     */
    private data class GpuStats(
        val utilPct: Double? = null,
        val vramGb: Int? = null,
        val memUsedMb: Double? = null
    )

    fun normalizeNodes(
        raw: JsonElement,
        digestLoadByNode: Map<String, Double> = emptyMap()
    ): List<NodeRow> {
        val root = raw.asObj() ?: throw IllegalArgumentException("Invalid nodes response")
        // A missing or non-array nodes field fails the whole call, while a malformed single entry
        // is only skipped.
        if (root["nodes"] !is JsonArray) {
            throw IllegalArgumentException("not a list of nodes")
        }

        val out = root.arr("nodes").mapNotNull { el ->
            val n = el.asObj() ?: return@mapNotNull null
            val name = n.str("name") ?: return@mapNotNull null
            val state = NodeState.fromWire(n.str("state")) ?: return@mapNotNull null
            val heartbeat = n.obj("heartbeat")

            val memTotal = n.long("mem_total")
            val memMax = n.long("mem_max")
            // With both present the smaller wins, e.g. 16 GiB total and 8 GiB max gives 8 GiB;
            // mem_max alone is ignored.
            val memBytes = if (memTotal != null && memMax != null) {
                minOf(memTotal, memMax)
            } else {
                memTotal
            }

            val transportRaw = n.str("transport")
            val transport = if (transportRaw != null && transportRaw in TRANSPORTS) {
                transportRaw
            } else {
                "ssh"
            }

            // Null or empty hop entries are dropped.
            val via = n.arr("via").mapNotNull { it.asPrim()?.contentOrNull?.takeIf { s -> s.isNotEmpty() } }

            val modeRaw = n.str("mode")
            // A known explicit mode wins; otherwise a non-empty via list means relay, and anything
            // else is direct.
            val mode = when {
                modeRaw != null && modeRaw in MODES -> modeRaw
                via.isNotEmpty() -> "relay"
                else -> "direct"
            }

            val gpuEl = n["gpu"]
            val gpuStats = extractGpuStats(gpuEl)

            val arch = n.str("arch")
            val cores = n.int("cores")
            val cpuMax = parseCpuMax(n.strRaw("cpu_max"))
            // Heartbeat values take priority over the node's top-level fields.
            val diskFree = heartbeat?.long("disk_free") ?: n.long("disk_free")

            val lastActiveMsRaw = heartbeat?.long("at_ms")
            // load1 falls back from heartbeat to the node, then to digestLoadByNode keyed by name,
            // and stays null if none has it.
            var load1 = heartbeat?.double("load1")
            if (load1 == null) load1 = n.double("load1")
            if (load1 == null) load1 = digestLoadByNode[name]

            // Missing low_battery_drain and effective_drained read as false while schedulable
            // stays nullable; a DRAINED state forces effectiveDrained true.
            NodeRow(
                name = name,
                state = state,
                arch = arch,
                cores = cores,
                cpuLimit = cpuMax,
                memBytes = memBytes,
                diskFreeBytes = diskFree,
                gpu = gpuText(gpuEl),
                gpuUtilPct = gpuStats.utilPct,
                gpuVramGb = gpuStats.vramGb,
                gpuMemUsedMb = gpuStats.memUsedMb,
                sampledMs = lastActiveMsRaw,
                lostSinceMs = n.long("lost_since_ms"),
                transport = transport,
                mode = mode,
                via = via,
                power = normalizePower(n.obj("power")),
                lowBatteryDrain = n.bool("low_battery_drain") == true,
                effectiveDrained = n.bool("effective_drained") == true || state == NodeState.DRAINED,
                schedulable = n.bool("schedulable"),
                load1 = load1
            )
        }

        // sortedBy is stable, so duplicate names keep their input order.
        return out.sortedBy { it.name }
    }

    /** Parse cpu_max "<limit> <period>" into a core limit rounded to one decimal. */
    fun parseCpuMax(cpuMax: String?): Double? {
        if (cpuMax.isNullOrBlank()) return null
        // For example, "200000 100000" gives limit 200000 over period 100000, which is 2.0 cores.
        val parts = cpuMax.trim().split(Regex("\\s+"))
        // Inputs with one or three fields are rejected; a non-numeric field fails the parses
        // below.
        if (parts.size != 2) return null
        val limit = parts[0].toDoubleOrNull() ?: return null
        val period = parts[1].toDoubleOrNull() ?: return null
        // Zero or negative values are rejected, which also keeps the period from being zero.
        if (limit <= 0 || period <= 0) return null
        return ((limit / period) * 10.0).roundToInt() / 10.0
    }

    /** GPU label from the first entry: "Model memG", or null. */
    fun gpuText(gpuEl: JsonElement?): String? {
        // Only the first GPU is labeled; a missing array, object or name yields null.
        val arr = gpuEl as? JsonArray ?: return null
        val first = arr.firstOrNull()?.asObj() ?: return null
        val gpuName = first.str("name") ?: return null
        // For example, "NVIDIA GeForce RTX 4090" with 24564 memory_mb becomes "RTX 4090 24G".
        var model = gpuName.replace(Regex("^NVIDIA\\s+(GeForce\\s+)?"), "")
        val memMb = first.double("memory_mb")
        if (memMb != null) {
            val vramGb = (memMb / 1024.0).roundToInt()
            model += " ${vramGb}G"
        }
        return model
    }

    private fun extractGpuStats(gpuEl: JsonElement?): GpuStats {
        // A non-array or empty gpu field gives all-null stats.
        val arr = gpuEl as? JsonArray ?: return GpuStats()
        if (arr.isEmpty()) return GpuStats()

        var utilSum = 0.0
        var utilCount = 0
        var vramMbSum = 0.0
        var hasVram = false
        var memUsedSum = 0.0
        var hasMemUsed = false

        for (item in arr) {
            val obj = item.asObj() ?: continue
            // The first of three keys present is used; infinite or NaN values are skipped and the
            // rest are clamped to 0–100.
            val util = obj.double("util_pct") ?: obj.double("utilization") ?: obj.double("gpu_util")
            if (util != null && !util.isInfinite() && !util.isNaN()) {
                utilSum += util.coerceIn(0.0, 100.0)
                utilCount++
            }
            obj.double("memory_mb")?.let { mem ->
                if (mem > 0) {
                    vramMbSum += mem
                    hasVram = true
                }
            }
            val usedMb = obj.double("mem_used_mb") ?: obj.double("memory_used_mb")
            // Used memory accepts zero, unlike total memory.
            if (usedMb != null && usedMb >= 0) {
                memUsedSum += usedMb
                hasMemUsed = true
            }
        }

        return GpuStats(
            utilPct = if (utilCount > 0) ((utilSum / utilCount) * 10.0).roundToInt() / 10.0 else null,
            vramGb = if (hasVram) (vramMbSum / 1024.0).roundToInt() else null,
            memUsedMb = if (hasMemUsed) memUsedSum else null
        )
    }

    /** Normalize the power block; null when it or its on_ac flag is missing. */
    fun normalizePower(power: JsonObject?): NodePower? {
        if (power == null) return null
        // A block without on_ac is discarded as a whole.
        val onAc = power.bool("on_ac") ?: return null
        val batteryRaw = power.double("battery_pct")
        // Rounded before clamping, so 100.6 becomes 100 and -3 becomes 0.
        val batteryPct = batteryRaw?.let { maxOf(0, minOf(100, it.roundToInt())) }
        val remMinsRaw = power.double("remaining_mins")
        // Negative remaining minutes become null, while zero is kept.
        val remMins = if (remMinsRaw != null && !(remMinsRaw < 0)) remMinsRaw.roundToInt() else null
        return NodePower(
            onAc = onAc,
            batteryPct = batteryPct,
            charging = power.bool("charging") == true,
            remainingMins = remMins
        )
    }
}
