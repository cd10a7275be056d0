package com.quamera.offlinemessenger

class SendPollTask(
    private val onlineManager: OnlineManager,
    private val newMsg: Message,
    private val myName: String,
    private val options: List<String>
) {
    suspend fun send() {
        // Uses the same id as the nearby broadcast, sets isPoll and attaches the options list.
        onlineManager.sendMessage(
            newMsg.id,
            myName,
            myName,
            // The question as posted: the action clears the field before this task runs.
            newMsg.text,
            isPoll = true,
            pollOptions = options
        )
    }
}
