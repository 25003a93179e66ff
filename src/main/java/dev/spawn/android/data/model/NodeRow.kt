/*
 * Models one row of the node panel and turns its raw fields into display text. Reach, cores and
 * power tone are derived on demand from the stored values, and formatCpu serves coresText.
 * Nullable fields mark data the node did not report, so the text methods fall back to a dash or
 * null.
 */
package dev.spawn.android.data.model

import java.util.Locale

/**
 * 节点面板中的一行：状态、硬件资源、连接方式与电源信息。
 */
data class NodeRow(
    val name: String,
    val state: NodeState,
    val arch: String?,
    val cores: Int?,
    val cpuLimit: Double?,
    val memBytes: Long?,
    val diskFreeBytes: Long?,
    val gpu: String?,
    /** GPU 遥测；无数据时为 null。 */
    val gpuUtilPct: Double? = null,
    val gpuVramGb: Int? = null,
    val gpuMemUsedMb: Double? = null,
    val sampledMs: Long?,
    val lostSinceMs: Long?,
    val transport: String,
    val mode: String,
    val via: List<String>,
    /** 电源快照；节点未上报时为 null。 */
    val power: NodePower?,
    /** 电量过低导致的排空。 */
    val lowBatteryDrain: Boolean,
    /** 有效的 drained 标志。 */
    val effectiveDrained: Boolean,
    /** 是否可调度；null = 未下发。 */
    val schedulable: Boolean?,
    val load1: Double?,
) {
    /**
     * Plain ssh in direct mode collapses to ssh; every other pairing shows both parts.
     */
    fun reachText(): String = if (transport == "ssh" && mode == "direct") "ssh" else "$transport/$mode"

    fun viaText(): String? = if (via.isEmpty()) null else "via " + via.joinToString(" → ")

    /** 例如 "6 (限额 4)"：受限额时括号标出，否则只显核数。 */
    fun coresText(): String {
        val cores = this.cores ?: return "—"
        val limit = cpuLimit
        // A limit shows only when below the core count: cores 6 with limit 4.0 gives 6 (限额 4).
        if (limit != null && limit < cores) return "$cores (限额 ${formatCpu(limit)})"
        return cores.toString()
    }

    /**
     * 电源告警档。`null` = 节点没报 `power`；低电量排空为 LOW，无 AC 且未充电为 DRAINING，否则 OK。
     */
    fun powerTone(): PowerTone? {
        val p = power ?: return null
        return when {
            // Low-battery drain is checked first, so it outranks the AC and charging state.
            lowBatteryDrain -> PowerTone.LOW
            !p.onAc && !p.charging -> PowerTone.DRAINING
            else -> PowerTone.OK
        }
    }

    /**
     * Whole values print without decimals and others with one, using Locale.US so the separator is
     * a dot: 4.0 gives 4, 2.5 gives 2.5.
     */
    private fun formatCpu(value: Double): String =
        if (value % 1.0 == 0.0) value.toInt().toString() else String.format(Locale.US, "%.1f", value)
}
