/*
 * A callback that takes the typed text and writes it unchanged into the shared message-text state.
 */
package com.quamera.offlinemessenger

import androidx.compose.runtime.MutableState

class MessageTextUpdater(
    private val messageText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(input: String) {
        messageText.value = input
    }
}
