/*
 * Holds one owner action entry, with isBlocking false unless set.
 */
package dev.spawn.android.ui.master

data class OwnerActionItem(
    val id: String,
    val kind: OwnerActionKind,
    val title: String,
    val detail: String,
    val askMasterPrompt: String,
    val isBlocking: Boolean = false,
)
