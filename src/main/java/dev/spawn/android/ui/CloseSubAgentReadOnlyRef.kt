/*
 * Wraps the view model's closeSubAgentReadOnly call as a no-argument callback object.
 */
package dev.spawn.android.ui

class CloseSubAgentReadOnlyRef(
    private val viewModel: SpawnViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeSubAgentReadOnly()
    }
}
