/*
 * Holds a node's power snapshot and renders it as one space-joined display line.
 */
package dev.spawn.android.data.model

/**
 * 节点电源快照：是否接交流电、电量、是否充电、剩余时间。
 */
data class NodePower(
    val onAc: Boolean,
    val batteryPct: Int?,
    val charging: Boolean,
    val remainingMins: Int?,
) {
    /** 一行人话电源摘要，例如 `电池 47% 放电中 4h30m`。 */
    fun powerText(): String {
        val parts = mutableListOf<String>()
        parts += if (onAc) "AC" else "电池"
        batteryPct?.let { parts += "$it%" }
        when {
            // Charging wins; on AC and not charging adds no state word.
            charging -> parts += "充电中"
            !onAc -> parts += "放电中"
        }
        remainingMins?.let { mins ->
            val h = mins / 60
            // For example 270 minutes gives 4h30m and 65 gives 1h05m, with minutes zero-padded.
            val m = mins % 60
            parts += "${h}h${m.toString().padStart(2, '0')}m"
        }
        return parts.joinToString(" ")
    }
}
