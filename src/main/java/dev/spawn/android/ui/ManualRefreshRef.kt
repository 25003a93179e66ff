/*
 * Exposes the view model's manualRefresh as a no-argument callback object.
 */
package dev.spawn.android.ui

class ManualRefreshRef(
    private val viewModel: SpawnViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.manualRefresh()
    }
}
