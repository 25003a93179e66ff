package dev.spawn.android.data.repository

import dev.spawn.android.data.model.LiveTopic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun SpawnRepository.refreshScheduledTopics(scope: CoroutineScope, ep: Long) {
    // Debounce so topics signalled close together are refreshed once
    delay(300L)
    // A profile switch during the debounce makes this batch stale, so drop it.
    if (profileEpoch.get() != ep) return
    val topics = pendingTopics.toSet()
    pendingTopics.clear()
    // One coroutine per topic, so topics refresh concurrently.
    for (topic in topics) scope.launch {
        refreshTopic(topic, ep)
    }
}
