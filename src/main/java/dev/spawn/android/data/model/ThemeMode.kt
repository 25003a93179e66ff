/*
 * Serializable theme choices, each carrying a fixed display label string.
 */
package dev.spawn.android.data.model

import kotlinx.serialization.Serializable

@Serializable enum class ThemeMode(val label: String) {
    SYSTEM("跟随系统"), DARK("深色"), LIGHT("浅色")
}
