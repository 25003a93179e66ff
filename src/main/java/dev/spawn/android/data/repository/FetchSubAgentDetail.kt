/*
 * A thin wrapper that returns one session's detail from the repository's api as a Result for the
 * caller.
 */
package dev.spawn.android.data.repository

import dev.spawn.android.data.model.ServerProfile
import dev.spawn.android.data.model.SessionDetail

/**
 * 拉取单个子代理会话详情。
 * 失败时由 runCatching 包装为失败的 Result。
 */
internal suspend fun SpawnRepository.fetchSubAgentDetail(profile: ServerProfile, sessionId: String): Result<SessionDetail> = runCatching {
    // The session id is passed through unchanged, and this function keeps no cache of its own.
    this.api.fetchSession(profile, sessionId)
}
