/*
 * Builds an SOS message on each tap and sends it to nearby devices at once and to the online side
 * in a coroutine, then puts it first in the local list.
 */
package com.quamera.offlinemessenger

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SendHelpClick(private val myAvatar: ByteArray?, private val nearbyManager: NearbyManager, private val scope: CoroutineScope, private val messages: SnapshotStateList<Message>, private val onlineManager: OnlineManager, private val myName: String) :
    () -> Unit {
    override fun invoke() {
        val sosText = "I NEED HELP!"
        // The same message id goes to both transports and to the local copy.
        val sosMsg = Message(text = sosText, senderName = "Me", isFromMe = true, isSOS = true, senderAvatar = myAvatar)
        nearbyManager.broadcastSOS(sosMsg.id, sosText)
        scope.launch {
            onlineManager.sendMessage(sosMsg.id, myName, myName, sosText, isSos = true)
        }
        messages.add(0, sosMsg)
    }
}
