package dev.spawn.android.data.repository

import dev.spawn.android.data.model.MasterMode

suspend fun SpawnRepository.sendMasterMessage(trimmed: String, mode: MasterMode, ep: Long) {
    // Queued and published before flushing, so the UI shows it as pending.
    outboxStore.enqueue(trimmed, mode)
    _outbox.value = outboxStore.pending()
    flushOutbox(ep)
}
