package dev.spawn.android.ui.master

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** List item showing the feed header row bound to the given filter state. */
internal fun masterFeedHeaderItem(
    feedFilter: MutableState<MasterFeedFilter>,
): @Composable LazyItemScope.() -> Unit = {
    val current = feedFilter.value
    MasterFeedHeaderRow(
        current = current,
        onSelect = { value -> feedFilter.value = value },
    )
}
