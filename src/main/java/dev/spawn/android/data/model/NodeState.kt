/*
 * Maps the wire strings nodes report to states with display labels.
 */
package dev.spawn.android.data.model

/** 节点状态：wire 值为 `live` / `drained`（排空）/ `lost`，label 为显示文字。 */
enum class NodeState(val wire: String, val label: String) {
    LIVE("live", "在线"),
    DRAINED("drained", "已排空"),
    LOST("lost", "失联");

    companion object {
        /**
         * Unknown or null input yields null.
         */
        fun fromWire(value: String?): NodeState? = entries.firstOrNull { it.wire == value }
    }
}
