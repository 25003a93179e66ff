/*
 * A suspending callback that forwards a base URL and token to the view model's testConnection and
 * returns its result unchanged.
 */
package dev.spawn.android.ui

import dev.spawn.android.data.network.ConnectionTestResult

class TestConnectionRef(
    private val viewModel: SpawnViewModel,
) : suspend (String, String) -> ConnectionTestResult {
    override suspend fun invoke(baseUrl: String, token: String): ConnectionTestResult {
        return viewModel.testConnection(baseUrl, token)
    }
}
