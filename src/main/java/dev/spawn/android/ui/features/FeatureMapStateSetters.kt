/*
 * Each private helper overwrites the value held by the given Compose MutableState, so anything
 * reading that state sees the new value.
 */
package dev.spawn.android.ui.features

import androidx.compose.runtime.MutableState

// Small state-setter helpers used by the features map screen.

private fun setFilterState(state: MutableState<FeatureFilter>, value: FeatureFilter) { state.value = value }

/**
 * Passing null is allowed and stores null, clearing any held Long.
 */
private fun setLongState(state: MutableState<Long?>, value: Long?) { state.value = value }

private fun setViewModeState(state: MutableState<FeatureViewMode>, value: FeatureViewMode) { state.value = value }

/**
 * The string is stored unchanged, with no trimming or checks.
 */
private fun setStringState(state: MutableState<String>, value: String) { state.value = value }
