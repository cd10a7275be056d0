/*
 * Saves a message's attached bytes to Downloads under the message's own file name.
 */
package com.quamera.offlinemessenger

import android.content.Context

internal class SaveFileAction(
    private val context: Context,
    private val message: Message,
    private val file: ByteArray
) : () -> Unit {
    override fun invoke() {
        saveFileToDownloads(context, message.fileName, file)
    }
}
