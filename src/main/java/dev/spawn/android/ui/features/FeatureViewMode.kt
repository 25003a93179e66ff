package dev.spawn.android.ui.features

/** 视图模式。 */
internal enum class FeatureViewMode(val label: String) {
    /** 树状：功能树。 */
    TREE("树状"),
    /** 导图：树状导图。 */
    MINDMAP("导图"),
    /** 任务：任务列表。 */
    TASKS("任务"),
}
