package dev.spawn.android.data.repository

import dev.spawn.android.data.model.LiveTopic

/**
 * cascade = false, so this master refresh starts no follow-up refresh.
 */
internal suspend fun SpawnRepository.refreshMasterTopic(epoch: Long) = refreshTopic(LiveTopic.MASTER, epoch, cascade = false)
