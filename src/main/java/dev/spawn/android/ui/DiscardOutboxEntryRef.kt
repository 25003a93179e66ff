/*
 * Forwards an outbox entry id to viewModel.discardOutboxEntry when invoked.
 */
package dev.spawn.android.ui

class DiscardOutboxEntryRef(private val viewModel: SpawnViewModel) : (String) -> Unit {
    override fun invoke(entryId: String) {
        viewModel.discardOutboxEntry(entryId)
    }
}
