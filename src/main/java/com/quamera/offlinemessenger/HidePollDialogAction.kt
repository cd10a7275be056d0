/*
 * A no-argument callback that closes the poll dialog by clearing its shared visibility flag.
 */
package com.quamera.offlinemessenger

import androidx.compose.runtime.MutableState

class HidePollDialogAction(
    private val showPollDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPollDialog.value = false
    }
}
