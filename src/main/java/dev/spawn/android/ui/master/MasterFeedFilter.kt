/*
 * Two feed filter modes, each carrying its display label.
 */
package dev.spawn.android.ui.master

enum class MasterFeedFilter(val label: String) {
    FOCUSED("精简"),
    ALL("全量"),
}
