package com.quamera.offlinemessenger

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.UUID

/**
 * Creates the handler that sends private messages to a specific connected user.
 *
 * The returned function sends the entered text to the private conversation
 * identified by [user]'s ID and records the outbound copy locally for the
 * sender. [myAvatar] is attached to the local copy so chat bubbles can show
 * the sender's profile image.
 *
 * @param activity          The [MainActivity] used to send the message over
 *                          the nearby mesh and reach the manager.
 * @param user              The connected user who owns this private chat.
 * @param privateMessages   Snapshot-backed map of private conversations keyed
 *                          by user ID.
 * @param myAvatar          The local user's avatar bytes for the outbound
 *                          message metadata.
 */
class PrivateSendHandler(
    private val activity: MainActivity,
    private val user: ConnectedUser,
    private val privateMessages: SnapshotStateMap<String, SnapshotStateList<Message>>,
    private val myAvatar: ByteArray?,
) : (String) -> Unit {
    /** Sends [text] to the private chat owner and adds it to local history. */
    override fun invoke(text: String) {
        // One random ID is both sent to the peer and stored on the local copy, so the two copies
        // share it.
        val msgId = UUID.randomUUID().toString()
        // Sending happens before the local insert, so if this call throws, no local bubble is
        // added.
        activity.nearbyManager.sendPrivateMessage(user.id, msgId, text)
        // getOrPut creates the conversation on first send; inserting at index 0 keeps the newest
        // message at the head.
        privateMessages.getOrPut(user.id) { mutableStateListOf() }
            .add(0, Message(id = msgId, text = text, senderName = "Me", isFromMe = true, senderAvatar = myAvatar))
    }
}
