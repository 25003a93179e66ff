/*
 * Waits three seconds, then refreshes the fleet and nodes topics when foregrounded and not
 * unauthorized.
 */
package dev.spawn.android.data.repository

import dev.spawn.android.data.model.LiveState
import dev.spawn.android.data.model.LiveTopic
import kotlinx.coroutines.delay

internal suspend fun SpawnRepository.delayedStartupRefresh() {
    delay(3_000)
    // Read after the delay, so the refreshes use the epoch current at that point.
    val epoch = profileEpoch.get()
    if (isForegroundActive && sseClient.status.value.state != LiveState.UNAUTHORIZED) {
        refreshTopic(LiveTopic.FLEET, epoch)
        refreshTopic(LiveTopic.NODES, epoch)
    }
}
