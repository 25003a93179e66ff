/*
 * Enumerates two master view modes, TIMELINE and PANE.
 */
package dev.spawn.android.ui.master

enum class MasterViewMode {
    TIMELINE,

    PANE,
}
