package com.quamera.offlinemessenger

import androidx.compose.runtime.MutableState

class PinnedMessageHandler(
    private val pinnedMessage: MutableState<Pair<String, String>?>
) : (String?, String?) -> Unit {

    override fun invoke(msgId: String?, senderName: String?) {
        // A peer's pin holds the message id and who pinned it; a clear arrives as nulls.
        pinnedMessage.value = if (msgId != null && senderName != null) Pair(msgId, senderName) else null
    }
}
