/*
 * Poll-dialog submit callback that runs when the question and both options are filled. It builds a
 * poll Message, broadcasts it nearby, sends it online in a launched coroutine and lists it first.
 * It then closes the dialog and resets the three fields.
 */
package com.quamera.offlinemessenger

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SendPollAction(
    private val myAvatar: ByteArray?,
    private val nearbyManager: NearbyManager,
    private val scope: CoroutineScope,
    private val messages: SnapshotStateList<Message>,
    private val pollQuestion: MutableState<String>,
    private val pollOption1: MutableState<String>,
    private val pollOption2: MutableState<String>,
    private val onlineManager: OnlineManager,
    private val myName: String,
    private val showPollDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Any blank field leaves the dialog open and its inputs untouched.
        if (pollQuestion.value.isNotBlank() && pollOption1.value.isNotBlank() && pollOption2.value.isNotBlank()) {
            // The options are captured once, so the broadcast, the online task and the Message
            // keep these two values after the fields are cleared.
            val opts = listOf(pollOption1.value, pollOption2.value)
            val newMsg = Message(
                text = pollQuestion.value,
                senderName = "Me",
                isFromMe = true,
                isPoll = true,
                pollOptions = opts,
                senderAvatar = myAvatar
            )
            nearbyManager.broadcastPoll(newMsg.id, pollQuestion.value, opts)
            scope.launch { SendPollTask(onlineManager, newMsg, myName, opts).send() }
            messages.add(0, newMsg)
            showPollDialog.value = false
            pollQuestion.value = ""
            pollOption1.value = ""
            pollOption2.value = ""
        }
    }
}
