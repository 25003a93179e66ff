package dev.spawn.android.ui

/**
 * Triggers the view model's manual refresh; takes no arguments and keeps no state.
 */
private class ManualRefreshRef(
    private val viewModel: SpawnViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.manualRefresh()
    }
}
