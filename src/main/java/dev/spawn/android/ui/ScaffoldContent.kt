/*
 * Adapts a content slot that takes a Modifier into the slot a scaffold calls with its inner
 * padding.
 */
package dev.spawn.android.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class ScaffoldContent(
    private val mainContent: @Composable (Modifier) -> Unit,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(innerPadding: PaddingValues) {
        // The scaffold padding is applied and then marked consumed, so the imePadding after it
        // adds only the part of the keyboard inset not already covered by that padding.
        mainContent(Modifier.fillMaxSize().padding(innerPadding).consumeWindowInsets(innerPadding).imePadding())
    }
}
