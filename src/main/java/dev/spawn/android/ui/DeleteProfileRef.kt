/*
 * Adapts the view model's deleteProfile into a callback taking a profile id.
 */
package dev.spawn.android.ui

class DeleteProfileRef(
    private val viewModel: SpawnViewModel,
) : (String) -> Unit {
    override fun invoke(profileId: String) {
        viewModel.deleteProfile(profileId)
    }
}
