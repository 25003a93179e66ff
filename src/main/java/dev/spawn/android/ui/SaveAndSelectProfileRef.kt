package dev.spawn.android.ui

/**
 * Passes all three strings to the view model in the same order.
 */
class SaveAndSelectProfileRef(
    private val viewModel: SpawnViewModel,
) : (String, String, String) -> Unit {
    override fun invoke(p1: String, p2: String, p3: String) {
        viewModel.saveAndSelectProfile(p1, p2, p3)
    }
}
