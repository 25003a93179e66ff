package dev.spawn.android.ui.master

import androidx.compose.runtime.Composer
import dev.spawn.android.data.model.DigestSnapshot
import dev.spawn.android.data.model.ExecutiveBriefing
import dev.spawn.android.data.model.FleetAgent
import dev.spawn.android.data.model.FleetHealth
import kotlin.jvm.functions.Function2

/** Hands the captured arguments and flags, together with the composer and its flags, to [restartFleetBriefingAction]. */
class FleetBriefingActionRestartLambda(
    val logicalSelectedMasterAgent: FleetAgent,
    val backendCapabilities: FleetHealth,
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
    val mockExperienceEnabled: Boolean,
    val onPrimaryAction: () -> Unit,
    val onLoadOlderTranscript: () -> Unit,
    val onRetryOutbox: () -> Unit,
    val onDiscardOutbox: () -> Unit,
    val onDismissReceipt: () -> Unit,
    val onTranscriptExpandedChange: (Any?) -> Unit,
    val sendLabel: String,
    val dirty: Int,
    val dirty1: Int,
    val changed1: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * changed1 is a captured field and stays fixed. changed is the caller's value for this call.
     * Both are passed, in that order, after dirty and dirty1.
     */
    override operator fun invoke(composer: Composer, changed: Int) {
        // Order must match restartFleetBriefingAction. Six List<*> values, four Booleans, five ()
        // -> Unit callbacks and three Ints share types, so a misplaced argument would still
        // compile.
        restartFleetBriefingAction(
            logicalSelectedMasterAgent,
            backendCapabilities,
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
            mockExperienceEnabled,
            onPrimaryAction,
            onLoadOlderTranscript,
            onRetryOutbox,
            onDiscardOutbox,
            onDismissReceipt,
            onTranscriptExpandedChange,
            sendLabel,
            dirty,
            dirty1,
            changed1,
            composer,
            changed,
        )
    }
}
