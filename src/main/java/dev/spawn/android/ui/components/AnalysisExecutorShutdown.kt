/*
 * Acts as a DisposableEffect cleanup result that shuts down the given executor once the effect is
 * disposed.
 */
package dev.spawn.android.ui.components

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

class AnalysisExecutorShutdown(
    private val analysisExecutor: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        analysisExecutor.shutdown()
    }
}
