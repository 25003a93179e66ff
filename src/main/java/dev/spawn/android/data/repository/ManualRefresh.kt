/*
 * Runs a user-triggered sync and sets the isRefreshing flag for that run.
 */
package dev.spawn.android.data.repository

/**
 * 手动同步：重拉列表并 flush outbox，期间置 isRefreshing；
 * 结束时仅在配置未切换（纪元未变）时复位。
 */
internal suspend fun SpawnRepository.manualRefresh(ep: Long) {
    this._isRefreshing.value = true
    try {
        this.refreshAll(ep)
        this.flushOutbox(ep)
    } finally {
        // If the profile epoch changed meanwhile, the flag stays set, even when refreshAll or
        // flushOutbox threw.
        if (this.profileEpoch.get() == ep) {
            this._isRefreshing.value = false
        }
    }
}
