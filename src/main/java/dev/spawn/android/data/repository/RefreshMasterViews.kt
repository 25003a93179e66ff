/*
 * Starts three concurrent fetches in the receiver scope for one supervisor: session detail,
 * command history and terminal pane. Each fetch writes its result or error into its own repository
 * state holder. The three fetches share no state and finish in any order, so one can fail while
 * the others still publish.
 */
package dev.spawn.android.data.repository

import dev.spawn.android.data.model.ServerProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.refreshMasterViews(
    repository: SpawnRepository,
    profile: ServerProfile,
    supervisorId: String,
    ep: Long,
    now: Long
): Job {
    // 每项单独 try/catch + 显式 epoch 校验，长任务切库后不会回写新档案
    launch {
        runCatching { repository.api.fetchSession(profile, supervisorId) }
            .onSuccess { detail ->
                if (repository.profileEpoch.get() == ep) {
                    // updatedAtMs records the caller's now, captured before launching, not
                    // when this fetch finished.
                    repository._masterSession.value = UiResource(detail, loading = false, updatedAtMs = now)
                }
            }.onFailure { e ->
                if (repository.profileEpoch.get() == ep) {
                    // On failure the earlier detail stays in place through copy; only loading is
                    // cleared and error is set. The fallback text is used when the exception has
                    // no message.
                    repository._masterSession.value = repository._masterSession.value.copy(loading = false, error = e.message ?: "读取主控会话失败")
                }
            }
    }
    launch {
        runCatching { repository.api.fetchSessionCommands(profile, supervisorId, limit = 50) }
            .onSuccess { list ->
                if (repository.profileEpoch.get() == ep) {
                    // The list comes from a request capped at 50 commands, and it replaces the
                    // earlier list whole.
                    repository._masterCommands.value = UiResource(list, loading = false, updatedAtMs = now)
                }
            }.onFailure { e ->
                if (repository.profileEpoch.get() == ep) {
                    repository._masterCommands.value = repository._masterCommands.value.copy(loading = false, error = e.message ?: "读取指令记录失败")
                }
            }
    }
    // Only this pane job is returned. Joining or cancelling it does not wait for or stop the
    // session and command launches above.
    return launch {
        runCatching { repository.api.fetchSessionPane(profile, supervisorId) }
            .onSuccess { pane ->
                if (repository.profileEpoch.get() == ep) {
                    repository._masterPane.value = UiResource(pane, loading = false, updatedAtMs = now)
                }
            }.onFailure { e ->
                if (repository.profileEpoch.get() == ep) {
                    repository._masterPane.value = repository._masterPane.value.copy(loading = false, error = e.message ?: "读取主控终端失败")
                }
            }
    }
}
