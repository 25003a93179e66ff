/*
 * Wraps a single api call that lists one session's commands and returns them as a Kotlin Result.
 */
package dev.spawn.android.data.repository

import dev.spawn.android.data.model.ServerProfile
import dev.spawn.android.data.model.SessionCommand

/**
 * 拉取单个会话的 commands。
 * 失败时由 runCatching 包装为失败的 Result。
 */
internal suspend fun SpawnRepository.fetchSubAgentCommands(profile: ServerProfile, sessionId: String): Result<List<SessionCommand>> = runCatching {
    // The third argument is always the literal 25, so callers cannot change it.
    this.api.fetchSessionCommands(profile, sessionId, 25)
}
