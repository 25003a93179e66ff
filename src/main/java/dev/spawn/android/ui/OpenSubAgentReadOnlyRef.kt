/*
 * Function object that forwards an agent id to viewModel.openSubAgentReadOnly.
 */
package dev.spawn.android.ui

class OpenSubAgentReadOnlyRef(private val viewModel: SpawnViewModel) : (String) -> Unit {
    override fun invoke(agentId: String) {
        viewModel.openSubAgentReadOnly(agentId)
    }
}
