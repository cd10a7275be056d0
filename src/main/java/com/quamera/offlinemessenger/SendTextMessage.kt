/*
 * Sends a message's id and text through OnlineManager, passing myName for both name arguments.
 */
package com.quamera.offlinemessenger

class SendTextMessage(
    private val onlineManager: OnlineManager,
    private val newMsg: Message,
    private val myName: String
) {
    suspend fun send() {
        onlineManager.sendMessage(
            newMsg.id, myName, myName, newMsg.text
        )
    }
}
