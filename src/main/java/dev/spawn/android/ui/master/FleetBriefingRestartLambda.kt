package dev.spawn.android.ui.master

import androidx.compose.runtime.Composer
import dev.spawn.android.data.model.DigestSnapshot
import dev.spawn.android.data.model.ExecutiveBriefing
import dev.spawn.android.data.model.FleetAgent
import dev.spawn.android.data.model.FleetHealth
import kotlin.jvm.functions.Function2

/** Hands the captured arguments and flags, together with the composer and its flags, to [restartFleetBriefing]. */
class FleetBriefingRestartLambda(
    val MasterRoomPanel: FleetAgent,
    val health: FleetHealth,
    val settingsAgents: List<*>,
    val settingsHealth: List<*>,
    val masterReceipts: DigestSnapshot,
    val activeMasterSession: ExecutiveBriefing,
    val masterEvents: List<*>,
    val masterOutbox: List<*>,
    val masterSources: List<*>,
    val masterDevices: List<*>,
    val canLoadOlderMasterTranscript: Boolean,
    val masterTranscriptExpanded: Boolean,
    val isSubmitting: Boolean,
    val onLoadOlderTranscript: () -> Unit,
    val onRetryOutbox: () -> Unit,
    val onDiscardOutbox: () -> Unit,
    val onDismissReceipt: () -> Unit,
    val onTranscriptExpandedChange: (Any?) -> Unit,
    val dirty: Int,
    val dirty1: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The captured fields, including dirty and dirty1, are reused as-is on every call. Only
     * composer and changed vary.
     */
    override operator fun invoke(composer: Composer, changed: Int) {
        // Order must match restartFleetBriefing. There are six List<*> values, three Booleans,
        // four () -> Unit callbacks and two Int masks, so swapping two of a kind still compiles.
        restartFleetBriefing(
            MasterRoomPanel,
            health,
            settingsAgents,
            settingsHealth,
            masterReceipts,
            activeMasterSession,
            masterEvents,
            masterOutbox,
            masterSources,
            masterDevices,
            canLoadOlderMasterTranscript,
            masterTranscriptExpanded,
            isSubmitting,
            onLoadOlderTranscript,
            onRetryOutbox,
            onDiscardOutbox,
            onDismissReceipt,
            onTranscriptExpandedChange,
            dirty,
            dirty1,
            composer,
            changed,
        )
    }
}
