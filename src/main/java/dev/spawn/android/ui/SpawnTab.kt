/*
 * Defines two tabs, each paired with a fixed Chinese label string.
 */
package dev.spawn.android.ui

enum class SpawnTab(val label: String) {
    MASTER("主控"),
    OVERVIEW("全景"),
}
