/*
 * Turns a picked document into an outgoing chat message and sends it two ways. The document is
 * read from the Uri, checked against a size cap, and wrapped in a Message marked as ours. It is
 * broadcast to nearby peers, sent online from a coroutine launched in the given scope, and
 * inserted at the top of the shared message list. If the name or bytes could not be read, the pick
 * is silently dropped.
 */
package com.quamera.offlinemessenger

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DocumentPickedCoroutine(
    private val context: Context,
    private val uri: Uri,
    private val onError: (String) -> Unit,
    private val myAvatar: ByteArray?,
    private val nearbyManager: NearbyManager,
    private val scope: CoroutineScope,
    private val messages: SnapshotStateList<Message>,
    private val onlineManager: OnlineManager,
    private val myName: String
) {
    suspend operator fun invoke() {
        val (fileName, data) = readDocument(context, uri)
        // If either the name or the bytes are null, nothing is sent, shown or reported.
        if (data != null && fileName != null) {
            // Documents are limited to 1 MiB
            if (data.size > 1048576) {
                onError(context.getString(R.string.file_too_large))
            } else {
                val newMsg = Message(
                    text = context.getString(R.string.shared_document, fileName),
                    senderName = "Me",
                    isFromMe = true,
                    imageData = data,
                    fileName = fileName,
                    senderAvatar = myAvatar
                )
                nearbyManager.broadcastDocument(newMsg.id, fileName, data)
                // The online send runs in its own coroutine, so the message is added to the list
                // without waiting for it.
                scope.launch {
                    SendDocumentTask(newMsg, context, fileName, data, onlineManager, myName).send()
                }
                // Index 0 keeps the newest message first in the list.
                messages.add(0, newMsg)
            }
        }
    }
}
