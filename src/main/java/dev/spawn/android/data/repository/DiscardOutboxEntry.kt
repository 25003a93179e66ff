package dev.spawn.android.data.repository

/**
 * 丢弃单条待发 outbox，并用返回结果更新 outbox 状态。
 */
private suspend fun SpawnRepository.discardOutboxEntry(key: String) {
    // Outbox state is replaced by what the store returns, not edited here.
    this._outbox.value = this.outboxStore.discard(key)
}
