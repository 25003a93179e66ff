package dev.spawn.android.data.repository

import dev.spawn.android.data.model.ServerProfile

/**
 * 切换配置时：先把 outbox 持久化层切到新配置，再重拉列表并 flush outbox。
 */
private suspend fun SpawnRepository.applySettingsChange(curr: ServerProfile?, newEpoch: Long) {
    // Persistence is switched first so that the refresh and flush below use the new profile's
    // outbox store.
    this._outbox.value = this.outboxStore.switchPersistence(this.outboxPersistenceFor(curr))
    this.refreshAll(newEpoch)
    this.flushOutbox(newEpoch)
}
