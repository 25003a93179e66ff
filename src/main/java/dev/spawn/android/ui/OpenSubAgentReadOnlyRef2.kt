/*
 * Forwards an agent id to viewModel.openSubAgentReadOnly, the same call OpenSubAgentReadOnlyRef
 * makes.
 */
package dev.spawn.android.ui

class OpenSubAgentReadOnlyRef2(private val viewModel: SpawnViewModel) : (String) -> Unit {
    override fun invoke(agentId: String) {
        viewModel.openSubAgentReadOnly(agentId)
    }
}
