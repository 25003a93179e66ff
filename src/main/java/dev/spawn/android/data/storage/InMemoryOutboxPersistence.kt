package dev.spawn.android.data.storage

import dev.spawn.android.data.model.OutboxEntry

/** Persistence that keeps the outbox in memory only. */
class InMemoryOutboxPersistence : OutboxPersistence {
    /**
     * Nothing here outlives this object. writeAll replaces the list as a whole.
     */
    private var entries: List<OutboxEntry> = emptyList()

    override suspend fun readAll(): List<OutboxEntry> = entries

    override suspend fun writeAll(entries: List<OutboxEntry>) {
        this.entries = entries
    }
}
