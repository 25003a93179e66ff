package dev.spawn.android.data.storage

import dev.spawn.android.data.model.OutboxEntry

/** Read/write the queued outbox entries. */
interface OutboxPersistence {
    suspend fun readAll(): List<OutboxEntry>
    /**
     * Both implementations replace the stored outbox, so pass every entry that should remain.
     */
    suspend fun writeAll(entries: List<OutboxEntry>)
}
