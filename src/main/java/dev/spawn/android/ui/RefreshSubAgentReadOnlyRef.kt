/*
 * Exposes the view model's refreshSubAgentReadOnly as a no-argument callback object.
 */
package dev.spawn.android.ui

class RefreshSubAgentReadOnlyRef(
    private val viewModel: SpawnViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshSubAgentReadOnly()
    }
}
