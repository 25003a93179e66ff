package dev.spawn.android.ui

/**
 * No-argument callback that runs viewModel.manualRefresh.
 */
class ManualRefreshRef(private val viewModel: SpawnViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.manualRefresh()
    }
}
