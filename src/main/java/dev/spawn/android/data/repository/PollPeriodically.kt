package dev.spawn.android.data.repository

import dev.spawn.android.data.model.LiveState
import dev.spawn.android.data.model.LiveTopic
import dev.spawn.android.data.model.WriteProbeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun SpawnRepository.pollPeriodically(scope: CoroutineScope) {
    var tick = 0
    while (scope.isActive) {
        delay(10_000)
        tick += 1
        // The tick still advances while in the background, so the every-third and every-fourth
        // cadence keeps counting.
        if (!isForegroundActive) continue
        val epoch = profileEpoch.get()
        val liveStatus = sseClient.status.value
        // Flush the pending outbox only while authorized and the profile is writable.
        if (_outbox.value.isNotEmpty() &&
            liveStatus.state != LiveState.UNAUTHORIZED &&
            _writeProbe.value is WriteProbeState.Writable
        ) {
            flushOutbox(epoch)
        }
        // While the SSE channel is live, refresh single topics and do a full refresh
        // every third tick; when unauthorized, only a full refresh every fourth tick.
        when {
            liveStatus.state == LiveState.UNAUTHORIZED -> if (tick % 4 == 0) refreshAll(epoch)
            // When LIVE, ticks 1, 2, 4 and 5 refresh three topics, and ticks 3 and 6 refresh
            // everything. Any other state that is not UNAUTHORIZED refreshes everything on every
            // tick.
            tick % 3 != 0 && liveStatus.state == LiveState.LIVE -> {
                refreshTopic(LiveTopic.FLEET, epoch)
                refreshTopic(LiveTopic.FEATURES, epoch)
                refreshTopic(LiveTopic.NODES, epoch)
            }
            else -> refreshAll(epoch)
        }
    }
}
