/*
 * Starts ten concurrent child coroutines in the receiver scope, each asking the repository to
 * refresh one data set for the same epoch value, with no ordering between them.
 */
package dev.spawn.android.data.repository

import dev.spawn.android.data.model.LiveTopic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launches all refreshes concurrently in this scope and returns the last launched job.
 */
internal fun CoroutineScope.refreshAllScope(repository: SpawnRepository, ep: Long): Job {
    launch { repository.refreshFleetTopic(ep) }
    launch { repository.refreshMasterTopic(ep) }
    launch { repository.refreshBriefingForEpoch(ep) }
    launch { repository.refreshTopic(LiveTopic.DIGEST, ep, false) }
    launch { repository.refreshTopic(LiveTopic.ATTENTION, ep, false) }
    launch { repository.refreshTopic(LiveTopic.FEATURES, ep, false) }
    launch { repository.refreshTopic(LiveTopic.NODES, ep, false) }
    launch { repository.refreshMissionCatalog(ep) }
    launch { repository.refreshOpenAlerts(ep) }
    // Joining or cancelling this returned job affects only the probe refresh; it does not wait for
    // or stop the other nine launches.
    return launch { repository.refreshProbeWritable(ep) }
}
