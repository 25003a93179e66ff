/*
 * Waits 1.5 s, then starts smart auto-connect only if the profile epoch is unchanged, no fleet
 * data loaded, auth hasn't failed and no startup attempt was made.
 */
package dev.spawn.android.data.repository

import dev.spawn.android.data.model.LiveState
import kotlinx.coroutines.delay

suspend fun SpawnRepository.autoConnectAfterStart(myEpoch: Long) {
    delay(1500L)
    // A 401 or 403 in the fleet error counts as an auth failure.
    val authFailed = sseClient.status.value.state == LiveState.UNAUTHORIZED ||
        _fleet.value.error?.contains("401") == true ||
        _fleet.value.error?.contains("403") == true
    if (profileEpoch.get() == myEpoch && _fleet.value.data == null && !authFailed &&
        !startupAutoSwitchAttempted
    ) {
        startupAutoSwitchAttempted = true
        triggerSmartAutoConnect(myEpoch)
    }
}
