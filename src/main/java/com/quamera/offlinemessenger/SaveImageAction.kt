/*
 * Saves an image message to Downloads under a name built from its timestamp. For example, a
 * timestamp of 12345 gives "IMG_12345.jpg".
 */
package com.quamera.offlinemessenger

import android.content.Context

internal class SaveImageAction(
    private val context: Context,
    private val message: Message,
    private val image: ByteArray
) : () -> Unit {
    override fun invoke() {
        saveFileToDownloads(
            context,
            "IMG_${message.timestamp}.jpg",
            image,
            isImage = true
        )
    }
}
