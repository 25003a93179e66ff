/*
 * Fetches one session's pane through the repository's api; any exception, cancellation included,
 * becomes a failed Result instead of propagating.
 */
package dev.spawn.android.data.repository

import dev.spawn.android.data.model.ServerProfile
import dev.spawn.android.data.model.SessionPane

internal suspend fun loadSubAgentPane(repository: SpawnRepository, profile: ServerProfile, sessionId: String): Result<SessionPane> =
    runCatching { repository.api.fetchSessionPane(profile, sessionId) }
