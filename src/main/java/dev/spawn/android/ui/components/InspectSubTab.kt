/*
 * Three enum entries, each carrying its displayed label text.
 */
package dev.spawn.android.ui.components

internal enum class InspectSubTab(val label: String) {
    TIMELINE("近期时间线"),
    COMMANDS("历史指令"),
    PANE("终端快照");
}
