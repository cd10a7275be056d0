/*
 * Turns a picked photo into an outgoing image message with no text. The processed bytes are
 * broadcast to nearby peers, sent online through PhotoSendCoroutine in a coroutine launched in the
 * given scope, and inserted at the top of the shared message list.
 */
package com.quamera.offlinemessenger

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PhotoPickedCoroutine(
    private val context: Context,
    private val uri: Uri,
    private val myAvatar: ByteArray?,
    private val nearbyManager: NearbyManager,
    private val scope: CoroutineScope,
    private val messages: SnapshotStateList<Message>,
    private val onlineManager: OnlineManager,
    private val myName: String
) {
    suspend operator fun invoke() {
        val processedImage = processImage(context, uri)
        // A null result from processImage drops the pick with no error shown, unlike the document
        // path.
        if (processedImage != null) {
            val newMsg = Message(
                text = "",
                senderName = "Me",
                isFromMe = true,
                imageData = processedImage,
                senderAvatar = myAvatar
            )
            nearbyManager.broadcastImage(newMsg.id, processedImage)
            // The same processed bytes go to both channels, so nearby and online peers receive
            // identical image data.
            scope.launch {
                PhotoSendCoroutine(onlineManager, newMsg, myName, processedImage)()
            }
            messages.add(0, newMsg)
        }
    }
}
