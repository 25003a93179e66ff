/*
 * Two sections, FEATURES then NODES, each with a Chinese display label.
 */
package dev.spawn.android.ui.overview

enum class OverviewSection(val label: String) {
    FEATURES("任务"),
    NODES("机器");
}
