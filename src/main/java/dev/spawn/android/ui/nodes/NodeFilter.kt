package dev.spawn.android.ui.nodes

/**
 * Entries list ALL, LIVE, ISSUES in declaration order.
 */
enum class NodeFilter(val label: String) {
    ALL("全部"),
    LIVE("在线"),
    ISSUES("异常");
}
