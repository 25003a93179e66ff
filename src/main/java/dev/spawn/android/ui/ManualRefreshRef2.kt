/*
 * Zero-argument function object that calls viewModel.manualRefresh when invoked.
 */
package dev.spawn.android.ui

class ManualRefreshRef2(private val viewModel: SpawnViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.manualRefresh()
    }
}
