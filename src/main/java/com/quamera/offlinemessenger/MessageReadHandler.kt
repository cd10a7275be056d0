/*
 * Marks the message with the given id as read; the peer id argument is unused.
 */
package com.quamera.offlinemessenger

import androidx.compose.runtime.snapshots.SnapshotStateList

class MessageReadHandler(
    private val messages: SnapshotStateList<Message>
) : (String, String) -> Unit {

    override fun invoke(msgId: String, ignoredPeerId: String) {
        val index = messages.indexOfFirst { it.id == msgId }
        // Unknown ids are ignored.
        if (index != -1) {
            messages[index] = messages[index].copy(isRead = true)
        }
    }
}
