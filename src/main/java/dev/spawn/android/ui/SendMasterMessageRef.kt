/*
 * Two-argument function object that passes the message text and its MasterMode unchanged to
 * viewModel.sendMasterMessage.
 */
package dev.spawn.android.ui

import dev.spawn.android.data.model.MasterMode

class SendMasterMessageRef(private val viewModel: SpawnViewModel) : (String, MasterMode) -> Unit {
    override fun invoke(message: String, mode: MasterMode) {
        viewModel.sendMasterMessage(message, mode)
    }
}
