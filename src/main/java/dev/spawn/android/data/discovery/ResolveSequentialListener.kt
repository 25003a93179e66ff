/*
 * Turns NsdManager's callback-based resolve into a suspending result: the first callback resumes
 * the waiting continuation, with the resolved service or null on failure.
 */
package dev.spawn.android.data.discovery

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** `resolveService` listener resolving a single service and resuming the waiting continuation. */
class ResolveSequentialListener internal constructor(
    private val cont: CancellableContinuation<NsdServiceInfo?>,
) : NsdManager.ResolveListener {
    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
        // The isActive check skips a cancelled or already resumed continuation, since resuming
        // twice would throw.
        if (cont.isActive) cont.resume(null)
    }
    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
        if (cont.isActive) cont.resume(serviceInfo)
    }
}
