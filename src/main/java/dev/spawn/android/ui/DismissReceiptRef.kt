/*
 * Function object that forwards a receipt id to viewModel.dismissReceipt.
 */
package dev.spawn.android.ui

class DismissReceiptRef(private val viewModel: SpawnViewModel) : (String) -> Unit {
    override fun invoke(receiptId: String) {
        viewModel.dismissReceipt(receiptId)
    }
}
