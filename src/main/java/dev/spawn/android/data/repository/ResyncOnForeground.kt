/*
 * Runs the foreground resync steps in order; an exception skips the later steps, since nothing
 * here catches it.
 */
package dev.spawn.android.data.repository

/**
 * 切换前台后：依次探活、refreshAll、flushOutbox。
 */
internal suspend fun SpawnRepository.resyncOnForeground(ep: Long) {
    this.probeWritable(ep)
    this.refreshAll(ep)
    this.flushOutbox(ep)
}
