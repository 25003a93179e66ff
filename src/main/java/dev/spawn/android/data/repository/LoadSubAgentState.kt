/*
 * Loads a sub-agent's detail, commands and pane concurrently, then publishes one inspect state in
 * which each failed part falls back to the previous state's value.
 */
package dev.spawn.android.data.repository

import dev.spawn.android.data.model.ServerProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadSubAgentState(repository: SpawnRepository, epoch: Long, sessionId: String, previous: SubAgentInspectState?, profile: ServerProfile) {
    val detailReq = async { repository.fetchSubAgentDetail(profile, sessionId) }
    val commandsReq = async { repository.fetchSubAgentCommands(profile, sessionId) }
    val paneReq = async { loadSubAgentPane(repository, profile, sessionId) }
    // Awaiting all three first means the state is written only once.
    val detailResult = detailReq.await()
    val commandsResult = commandsReq.await()
    val paneResult = paneReq.await()
    // A changed epoch means the profile switched mid-load, so these results are dropped.
    if (repository.profileEpoch.get() != epoch) return
    // Error stays null if detail or pane succeeded; a commands failure alone never sets it.
    repository._subAgentInspect.value =
        SubAgentInspectState(
            sessionId = sessionId,
            loading = false,
            detail = detailResult.getOrNull() ?: previous?.detail,
            commands = commandsResult.getOrNull() ?: previous?.commands.orEmpty(),
            pane = paneResult.getOrNull() ?: previous?.pane,
            error = if (detailResult.isSuccess || paneResult.isSuccess) null else detailResult.exceptionOrNull()?.message ?: "无法读取子 Agent 详情",
        )
}
