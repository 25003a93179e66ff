/*
 * Forwards an outbox entry id to viewModel.retryOutboxEntry whenever invoked.
 */
package dev.spawn.android.ui

class RetryOutboxEntryRef(private val viewModel: SpawnViewModel) : (String) -> Unit {
    override fun invoke(entryId: String) {
        viewModel.retryOutboxEntry(entryId)
    }
}
