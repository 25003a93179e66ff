package dev.spawn.android.ui.nodes

/**
 * Private to this file; entries lists ALL, LIVE, ISSUES in declaration order.
 */
private enum class NodeFilter(val label: String) {
    ALL("全部"),
    LIVE("在线"),
    ISSUES("异常");
}
