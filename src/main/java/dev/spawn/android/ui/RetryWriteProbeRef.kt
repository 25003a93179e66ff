/*
 * Zero-argument function object that calls viewModel.retryWriteProbe each time it runs.
 */
package dev.spawn.android.ui

class RetryWriteProbeRef(private val viewModel: SpawnViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retryWriteProbe()
    }
}
