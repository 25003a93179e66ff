package dev.spawn.android.data.repository

/**
 * Thin alias: delegates to refreshBriefing with the caller's epoch unchanged, adding no checks of
 * its own.
 */
internal suspend fun SpawnRepository.refreshTopicBriefing(ep: Long) {
    refreshBriefing(ep)
}
