/*
 * Retries one outbox entry by passing its epoch and key to flushOutbox.
 */
package dev.spawn.android.data.repository

internal suspend fun SpawnRepository.retryOutboxEntry(ep: Long, key: String) {
    flushOutbox(ep, key)
}
