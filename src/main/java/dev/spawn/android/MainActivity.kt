/*
 * Hosts the Compose UI on one SpawnViewModel and passes it app-wide foreground changes and
 * incoming VIEW-intent URIs. Both onCreate and onNewIntent send the intent through
 * applyLaunchIntent. That method skips recents replays and clears the intent's data once the view
 * model accepts the URI. The process lifecycle observer is added in onCreate and removed in
 * onDestroy.
 */
package dev.spawn.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import dev.spawn.android.ui.SpawnApp
import dev.spawn.android.ui.SpawnViewModel

class MainActivity : ComponentActivity() {
    companion object {
        const val EXTRA_PROFILE_NAME = "spawn_profile_name"
        const val EXTRA_BASE_URL = "spawn_base_url"
        const val EXTRA_TOKEN = "spawn_token"
        const val EXTRA_PAIRING_URI = "spawn_pairing_uri"
    }

    private val viewModel: SpawnViewModel by viewModels()

    /**
     * Watches the whole process, not this activity, so rotation or switching activities doesn't
     * toggle foreground state; only app-wide start and stop do.
     */
    private val processLifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            viewModel.onForegroundChanged(true)
        }

        override fun onStop(owner: LifecycleOwner) {
            viewModel.onForegroundChanged(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyLaunchIntent(intent)
        ProcessLifecycleOwner.get().lifecycle.addObserver(processLifecycleObserver)
        setContent {
            SpawnApp(viewModel = viewModel)
        }
    }

    override fun onDestroy() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(processLifecycleObserver)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() pointing at the newest intent so later reads see this one, not the
        // launch intent.
        setIntent(intent)
        applyLaunchIntent(intent)
    }

    private fun applyLaunchIntent(intent: Intent?) {
        if (intent == null) {
            return
        }

        // A relaunch from recents replays the old intent; don't handle it again.
        if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) {
            return
        }

        if (intent.action == Intent.ACTION_VIEW && intent.data != null) {
            val uri = intent.data.toString()
            if (viewModel.onIncomingPairingUri(uri)) {
                // Clearing data marks the URI as consumed so this intent isn't handled again; a
                // rejected URI stays on the intent.
                intent.data = null
            }
        }
    }
}
