/*
 * Exposes probeWritable under another name, forwarding the epoch unchanged.
 */
package dev.spawn.android.data.repository

internal suspend fun SpawnRepository.refreshProbeWritable(epoch: Long) = probeWritable(epoch)
