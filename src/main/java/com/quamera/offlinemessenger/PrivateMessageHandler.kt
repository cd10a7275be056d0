package com.quamera.offlinemessenger

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

class PrivateMessageHandler(
    private val privateMessages: SnapshotStateMap<String, SnapshotStateList<Message>>,
    private val connectedUsers: SnapshotStateList<ConnectedUser>
) : (String, String, String) -> Unit {

    override fun invoke(peerId: String, msgId: String, text: String) {
        // The peer's thread is created on its first message, and later messages go into the same
        // list.
        val list = privateMessages.getOrPut(peerId) { mutableStateListOf() }

        // Ищем человека в списке, чтобы подставить настоящий ник и аватарку
        val sender = connectedUsers.find { it.id == peerId }
        // A peer that is not connected still gets its message, under a placeholder name and with
        // no avatar.
        val senderName = sender?.name ?: "Peer"
        val senderAvatar = sender?.avatar

        // Вставляем сообщение в начало списка (индекс 0) и сразу передаем ему найденную аватарку!
        list.add(0, Message(id = msgId, text = text, senderName = senderName, isFromMe = false, senderAvatar = senderAvatar))
    }
}
