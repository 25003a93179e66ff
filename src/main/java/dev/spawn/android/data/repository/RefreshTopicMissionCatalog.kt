package dev.spawn.android.data.repository

import kotlinx.coroutines.CoroutineScope

/**
 * Runs in the caller's coroutine and returns only after the mission-catalog refresh completes.
 */
internal suspend fun CoroutineScope.refreshTopicMissionCatalog(repository: SpawnRepository, ep: Long) {
    repository.refreshMissionCatalog(ep)
}
