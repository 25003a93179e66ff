/*
 * Defines the four instruction modes, each pairing a lowercase wire string with a display label
 * and help text; fromWire turns a received string back into a mode.
 */
package dev.spawn.android.data.model

enum class MasterMode(val wireValue: String, val label: String, val helpText: String) {
    AUTO(
        wireValue = "auto",
        label = "Auto",
        helpText = "由 Spawn 自动选择：轮次结束后输入；若主控已停止则先自动唤醒",
    ),
    STEER(
        wireValue = "steer",
        label = "Steer",
        helpText = "发送 Esc 中断当前正在执行的轮次并立即输入",
    ),
    QUEUE(
        wireValue = "queue",
        label = "Queue",
        helpText = "排队等待主控当前轮次自然结束后再输入",
    ),
    RESTART(
        wireValue = "restart",
        label = "Restart",
        helpText = "停止当前主控并重新启动后再输入该指令",
    );

    /**
     * Matching is exact and case-sensitive, so "Auto", "" or null all come back as AUTO.
     */
    companion object {
        /** Unknown or missing wire values fall back to [AUTO]. */
        fun fromWire(value: String?): MasterMode =
            entries.firstOrNull { it.wireValue == value } ?: AUTO
    }
}
