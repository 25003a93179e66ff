package dev.spawn.android.data.discovery

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/** Fires [resolver] once, allows 2s for results, then closes [foundChannel], waits for the
 *  consumer, and returns the results deduped by their first element, in encounter order. */
internal class MdnsCandidatesCollector(
    private val foundChannel: Channel<NsdServiceInfo>,
    private val results: MutableList<Pair<String, String>>,
    private val engine: ServerDiscoveryEngine,
    private val nsd: NsdManager?,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<Pair<String, String>> {
        val consumer = scope.launch {
            nsd?.let { MdnsResolver(foundChannel, results, engine, it)(this) }
        }
        delay(2000)
        // Closing the channel here caps collection at the 2 s window; items sent after this point
        // cannot be added.
        foundChannel.close()
        // The results list is read only after the consumer finishes, so it is no longer being
        // appended to.
        consumer.join()
        // The first pair seen for each first element is kept, and later duplicates are dropped.
        return results.distinctBy { it.first }
    }
}
