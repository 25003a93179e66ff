package dev.spawn.android.ui.master

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import dev.spawn.android.data.model.WriteProbeState
import dev.spawn.android.data.repository.UiResource
import kotlin.Pair
import kotlin.jvm.functions.Function2

/** Hands the captured arguments and flags, together with the composer and its flags, to [restartMasterScreenEarly]. */
class MasterScreenEarlyRestartLambda(
    val agentsInitialLoading: Boolean,
    val settingsAgents: UiResource<*>,
    val settingsHealth: UiResource<*>,
    val masterSession: UiResource<*>,
    val runCommander: UiResource<*>,
    val providers: UiResource<*>,
    val voiceProfiles: UiResource<*>,
    val masterSources: UiResource<*>,
    val masterDevicePresence: WriteProbeState,
    val roomRecords: List<*>,
    val outbox: List<*>,
    val pendingVoiceRecognition: Boolean,
    val onOpenSettings: () -> Unit,
    val onRefreshAll: () -> Unit,
    val onRequestVoice: (Any?, Any?) -> Unit,
    val onLoadMockExperienceDemo: (Any?) -> Unit,
    val onSeedMockExperience: (Any?) -> Unit,
    val onSeedSystemCapability: (Any?) -> Unit,
    val onCheckSystemPermission: (Any?) -> Unit,
    val onPublishVoiceIngressReflection: () -> Unit,
    val modifier: Modifier,
    val masterAssistant: UiResource<*>,
    val masterAssistantStatus: UiResource<*>,
    val runtimePreflight: Pair<*, *>,
    val onLoadMasterStatus: () -> Unit,
    val onLoadRuntimeCatalog: () -> Unit,
    val onUpdateCommitProposalStatus: (Any?) -> Unit,
    val onRetryOutbox: (Any?) -> Unit,
    val deferredPhaseMask: Int,
    val deferredPhaseMask1: Int,
    val deferredPhaseMask2: Int,
    val defaultMask: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Only composer and changed come from the caller. Every other argument is the value captured
     * when this object was built, so each call replays those same values and masks instead of
     * reading fresh ones.
     */
    override operator fun invoke(composer: Composer, changed: Int) {
        // Arguments follow the callee's parameter order. Many neighbours share a type: nine
        // UiResource values, several () -> Unit and (Any?) -> Unit callbacks, and four Int masks.
        // A swap would still compile while passing the wrong value.
        restartMasterScreenEarly(
            agentsInitialLoading,
            settingsAgents,
            settingsHealth,
            masterSession,
            runCommander,
            providers,
            voiceProfiles,
            masterSources,
            masterDevicePresence,
            roomRecords,
            outbox,
            pendingVoiceRecognition,
            onOpenSettings,
            onRefreshAll,
            onRequestVoice,
            onLoadMockExperienceDemo,
            onSeedMockExperience,
            onSeedSystemCapability,
            onCheckSystemPermission,
            onPublishVoiceIngressReflection,
            modifier,
            masterAssistant,
            masterAssistantStatus,
            runtimePreflight,
            onLoadMasterStatus,
            onLoadRuntimeCatalog,
            onUpdateCommitProposalStatus,
            onRetryOutbox,
            deferredPhaseMask,
            deferredPhaseMask1,
            deferredPhaseMask2,
            defaultMask,
            composer,
            changed,
        )
    }
}
