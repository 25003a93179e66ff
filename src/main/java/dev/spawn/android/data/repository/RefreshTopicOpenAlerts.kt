package dev.spawn.android.data.repository

import kotlinx.coroutines.CoroutineScope

/**
 * Runs in the caller's coroutine and returns only after the open-alert refresh completes.
 */
internal suspend fun CoroutineScope.refreshTopicOpenAlerts(repository: SpawnRepository, ep: Long) {
    repository.refreshOpenAlerts(ep)
}
