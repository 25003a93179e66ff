/*
 * Draws the top status bar from state held by the caller: the active profile from settings, the
 * live status and the refresh flag. Its two callbacks open the connect sheet or the scanner by
 * setting shared MutableState flags.
 */
package dev.spawn.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import dev.spawn.android.data.discovery.DiscoveredServer
import dev.spawn.android.data.model.AppSettings
import dev.spawn.android.data.model.LiveStatus
import dev.spawn.android.ui.components.TopStatusBar

class SpawnTopBarContent(
    private val showConnectSheet: MutableState<Boolean>,
    private val showScanner: MutableState<Boolean>,
    private val settings: State<AppSettings>,
    private val liveStatus: State<LiveStatus>,
    private val isRefreshing: State<Boolean>,
    private val tokenScannerTarget: MutableState<DiscoveredServer?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Each value read here subscribes this composable to that state, so a change to settings,
        // status or the refresh flag recomposes the bar.
        val activeProfile = settings.value.activeProfile
        val status = liveStatus.value
        val refreshing = isRefreshing.value
        // Keyed on the state holder, so the lambda is rebuilt only when a different holder is
        // passed and otherwise stays stable.
        val onConnect = remember(showConnectSheet) { { showConnectSheet.value = true } }
        // Scanning from the top bar is not tied to a discovered server, so the target is cleared first
        val onScan = remember(showScanner) { { tokenScannerTarget.value = null; showScanner.value = true } }

        TopStatusBar(
            profile = activeProfile,
            liveStatus = status,
            isLoading = refreshing,
            onOpenConnectSheet = onConnect,
            onOpenScanner = onScan,
        )
    }
}
