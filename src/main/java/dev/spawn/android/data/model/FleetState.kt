/*
 * Maps agent state strings from the wire to enum values that carry display labels.
 */
package dev.spawn.android.data.model

enum class FleetState(val wire: String, val displayLabel: String) {
    WORKING("WORKING", "运行中"),
    WAITING("WAITING", "待命"),
    BLOCKED("BLOCKED", "已阻塞"),
    COMPLETED("COMPLETED", "已完成"),
    UNKNOWN("UNKNOWN", "未知");

    companion object {
        /**
         * Matching ignores case; a null or unknown value gives UNKNOWN.
         */
        fun fromWire(value: String?): FleetState =
            entries.firstOrNull { it.wire.equals(value, ignoreCase = true) } ?: UNKNOWN
    }
}
