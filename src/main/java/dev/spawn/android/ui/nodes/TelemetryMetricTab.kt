/*
 * Three metric choices; the CPU and GPU labels repeat their names.
 */
package dev.spawn.android.ui.nodes

/**
 * 遥测卡片当前激活的指标 tab。
 */
enum class TelemetryMetricTab(val label: String) {
    CPU("CPU"),
    MEMORY("内存"),
    GPU("GPU"),
}
