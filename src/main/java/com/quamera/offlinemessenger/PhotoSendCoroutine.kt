/*
 * Posts an image message online, reusing the local message id so both channels refer to the same
 * message.
 */
package com.quamera.offlinemessenger

import android.util.Base64

internal class PhotoSendCoroutine(
    private val onlineManager: OnlineManager,
    private val newMsg: Message,
    private val myName: String,
    private val processedImage: ByteArray
) {
    suspend operator fun invoke() {
        // The own name fills both the user id and the user name, and NO_WRAP produces Base64 text
        // with no line breaks.
        onlineManager.sendMessage(
            id = newMsg.id,
            userId = myName,
            userName = myName,
            text = "",
            imageBase64 = Base64.encodeToString(processedImage, Base64.NO_WRAP)
        )
    }
}
