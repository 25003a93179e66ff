package dev.spawn.android.data.repository

import dev.spawn.android.data.model.LiveTopic

/**
 * showError = false, so a failed master refresh sets no visible error.
 */
internal suspend fun SpawnRepository.refreshMasterTopic(profileId: Long) = refreshTopic(LiveTopic.MASTER, profileId, showError = false)
