package dev.spawn.android.data.repository

import dev.spawn.android.data.model.ServerProfile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope

/**
 * Anything thrown inside the scope lands in the catch below. The previous detail, commands and
 * pane are kept, and only the error changes.
 * Cancellation (closed, or another one opened) is rethrown and leaves the state alone.
 */
internal suspend fun readSubAgentInspect(repository: SpawnRepository, epoch: Long, sessionId: String, previous: SubAgentInspectState?, profile: ServerProfile) {
    try {
        coroutineScope {
            loadSubAgentState(repository, epoch, sessionId, previous, profile)
        }
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        // Same stale-profile guard as the success path.
        if (repository.profileEpoch.get() != epoch) return
        repository._subAgentInspect.value =
            SubAgentInspectState(
                sessionId = sessionId,
                loading = false,
                detail = previous?.detail,
                commands = previous?.commands.orEmpty(),
                pane = previous?.pane,
                error = error.message ?: "无法读取子 Agent 详情",
            )
    }
}
