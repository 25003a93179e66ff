package dev.spawn.android.data.repository

import dev.spawn.android.data.model.LiveTopic

/**
 * showError = false, so a failed fleet refresh sets no visible error.
 */
internal suspend fun SpawnRepository.refreshFleetTopic(profileId: Long) = refreshTopic(LiveTopic.FLEET, profileId, showError = false)
