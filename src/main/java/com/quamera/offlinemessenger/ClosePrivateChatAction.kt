package com.quamera.offlinemessenger

import androidx.compose.runtime.MutableState

/**
 * Creates the callback that closes the currently open private-chat view.
 *
 * @param activePrivateChatPeerId Mutable target holding the active private-chat
 *                                 user ID.
 */
class ClosePrivateChatAction(
    private val activePrivateChatPeerId: MutableState<String?>,
) : () -> Unit {
    /** Clears the active private-chat selection and returns to the main UI. */
    override fun invoke() { activePrivateChatPeerId.value = null }
}
