/*
 * Passes a chosen ThemeMode through to the view model's setThemeMode as a one-argument callback.
 */
package dev.spawn.android.ui

import dev.spawn.android.data.model.ThemeMode

class SetThemeModeRef(
    private val viewModel: SpawnViewModel,
) : (ThemeMode) -> Unit {
    override fun invoke(mode: ThemeMode) {
        viewModel.setThemeMode(mode)
    }
}
