package dev.spawn.android.ui.features

// Small state-setter helpers used by the features map screen.

private fun setFilterState(state: androidx.compose.runtime.MutableState<FeatureFilter>, value: FeatureFilter) { state.value = value }

/**
 * Null is stored as given, so passing null clears the value rather than leaving the old one.
 */
private fun setLongState(state: androidx.compose.runtime.MutableState<Long?>, value: Long?) { state.value = value }

private fun setViewModeState(state: androidx.compose.runtime.MutableState<FeatureViewMode>, value: FeatureViewMode) { state.value = value }

/**
 * Assigning value lets Compose recompose the readers of this state.
 */
private fun setStringState(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
