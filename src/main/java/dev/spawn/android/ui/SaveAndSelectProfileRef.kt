/*
 * Forwards name, base URL and token, in that order, to the view model's saveAndSelectProfile.
 */
package dev.spawn.android.ui

class SaveAndSelectProfileRef(
    private val viewModel: SpawnViewModel,
) : (String, String, String) -> Unit {
    override fun invoke(name: String, baseUrl: String, token: String) {
        viewModel.saveAndSelectProfile(name, baseUrl, token)
    }
}
