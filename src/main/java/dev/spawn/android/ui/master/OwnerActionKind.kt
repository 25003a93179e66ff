/*
 * Five action categories, each with a fixed Chinese display label.
 */
package dev.spawn.android.ui.master

enum class OwnerActionKind(val label: String) {
    HALTED("任务暂停"),
    APPROVAL("待审批"),
    NOTE("主控留言"),
    WARNING("系统提醒"),
    ATTENTION("会话异常"),
}
