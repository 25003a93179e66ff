/*
 * Runs the write probe again for the given profile epoch.
 */
package dev.spawn.android.data.repository

suspend fun SpawnRepository.retryWriteProbe(ep: Long) = probeWritable(ep)
