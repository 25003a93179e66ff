package dev.spawn.android.data.repository

import dev.spawn.android.data.model.LiveTopic

/**
 * cascade = false, so this fleet refresh starts no follow-up refresh.
 */
internal suspend fun SpawnRepository.refreshFleetTopic(epoch: Long) = refreshTopic(LiveTopic.FLEET, epoch, cascade = false)
