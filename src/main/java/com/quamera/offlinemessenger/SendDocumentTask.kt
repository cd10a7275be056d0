/*
 * Sends a file as a message through OnlineManager, keyed by the given message's id. The message
 * carries a localized caption naming the file and the file bytes as Base64 text.
 */
package com.quamera.offlinemessenger

import android.content.Context
import android.util.Base64

class SendDocumentTask(
    private val newMsg: Message,
    private val context: Context,
    private val fileName: String,
    private val fileData: ByteArray,
    private val onlineManager: OnlineManager,
    private val myName: String
) {
    suspend fun send() {
        val docText = context.getString(R.string.shared_document, fileName)
        // NO_WRAP yields one unbroken Base64 line.
        val fileEnc = Base64.encodeToString(fileData, Base64.NO_WRAP)
        onlineManager.sendMessage(
            newMsg.id,
            myName,
            myName,
            docText,
            fileName = fileName,
            fileData = fileEnc
        )
    }
}
