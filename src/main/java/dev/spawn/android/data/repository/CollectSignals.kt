/*
 * Collects live signals: a Ready signal runs a write probe and then an outbox flush for the
 * current epoch, and each signal's topics schedule a refresh.
 */
package dev.spawn.android.data.repository

import dev.spawn.android.data.model.LiveSignal
import dev.spawn.android.data.network.StreamProtocol
import kotlinx.coroutines.launch

suspend fun SpawnRepository.collectSignals() {
    sseClient.signals.collect { signal ->
        if (signal is LiveSignal.Ready) {
            // Launched separately so the probe and flush don't block collection.
            scope.launch {
                val ep = profileEpoch.get()
                probeWritable(ep)
                flushOutbox(ep)
            }
        }
        val topics = StreamProtocol.topicsFor(signal)
        if (topics.isNotEmpty()) scheduleTopicRefresh(topics)
    }
}
