package dev.spawn.android.data.repository

/**
 * Same delegation as refreshTopicBriefing: just calls refreshBriefing with this epoch.
 */
internal suspend fun SpawnRepository.refreshTopicBriefingAgain(ep: Long) {
    refreshBriefing(ep)
}
