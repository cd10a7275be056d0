/*
 * Send-button callback that turns a non-blank draft into a Message. It broadcasts the message
 * nearby, sends it online in a launched coroutine and shows it first in the list, then clears the
 * draft.
 */
package com.quamera.offlinemessenger

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SendMessageAction(
    private val myAvatar: ByteArray?,
    private val nearbyManager: NearbyManager,
    private val scope: CoroutineScope,
    private val messages: SnapshotStateList<Message>,
    private val messageText: MutableState<String>,
    private val onlineManager: OnlineManager,
    private val myName: String
) : () -> Unit {
    override fun invoke() {
        // Drafts that are empty or only whitespace are ignored.
        if (messageText.value.isNotBlank()) {
            val newMsg = Message(
                text = messageText.value,
                senderName = "Me",
                isFromMe = true,
                senderAvatar = myAvatar
            )
            nearbyManager.broadcastMessage(newMsg.id, messageText.value)
            // The coroutine reads the text from newMsg, so clearing the field below does not
            // affect what is sent.
            scope.launch { SendTextMessage(onlineManager, newMsg, myName).send() }
            messages.add(0, newMsg)
            messageText.value = ""
        }
    }
}
