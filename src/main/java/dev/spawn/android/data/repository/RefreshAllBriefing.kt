/*
 * Exposes refreshBriefing under another name, forwarding the epoch unchanged.
 */
package dev.spawn.android.data.repository

internal suspend fun SpawnRepository.refreshBriefingForEpoch(epoch: Long) = refreshBriefing(epoch)
