/*
 * Reloads pending outbox items, refreshes everything, then flushes the outbox.
 */
package dev.spawn.android.data.repository

suspend fun SpawnRepository.syncOutbox(myEpoch: Long) {
    _outbox.value = outboxStore.pending()
    refreshAll(myEpoch)
    flushOutbox(myEpoch)
}
