/*
 * Applies one incoming peer payload to the message and user lists. After acknowledging any message
 * id, it takes the first matching case: a reaction, a poll vote, an avatar update, or else a new
 * feed message. The first three only change existing entries and return early, so a payload with
 * both an emoji and a vote counts as a reaction only.
 */
package com.quamera.offlinemessenger

import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.UUID

class IncomingMessageHandler(
    private val messages: SnapshotStateList<Message>,
    private val connectedUsers: SnapshotStateList<ConnectedUser>,
    private val activity: MainActivity
) : (String, String, String, ByteArray?, Double?, Double?, String?, String?, Boolean?, String?, ByteArray?, List<String>?, Int?) -> Unit {

    override fun invoke(
        peerId: String,
        senderName: String,
        text: String,
        imageBytes: ByteArray?,
        lat: Double?,
        lng: Double?,
        fileName: String?,
        emoji: String?,
        isSOS: Boolean?,
        msgId: String?,
        audioBytes: ByteArray?,
        pollOptions: List<String>?,
        votedOptionIndex: Int?
    ) {
        val sosFlag = isSOS ?: false

        // 1. Мгновенно отправляем подтверждение (ACK)
        msgId?.let { id ->
            activity.nearbyManager.broadcastAck(id)
        }

        // 2. ЕСЛИ ЭТО РЕАКЦИЯ (Emoji)
        if (emoji != null && msgId != null) {
            val index = messages.indexOfFirst { it.id == msgId }
            // Reactions for a message id not in the list are dropped.
            if (index != -1) {
                val msg = messages[index]
                val newReactions = msg.reactions.toMutableMap()
                // A count is kept per emoji: an existing count of 2 becomes 3, and a first
                // reaction starts at 1.
                newReactions[emoji] = (newReactions[emoji] ?: 0) + 1
                // Writing back a copy is what makes the snapshot list signal the change.
                messages[index] = msg.copy(reactions = newReactions)
            }
            return // Реакция обработана, просто обновили UI и выходим из функции!
        }

        // 3. ЕСЛИ ЭТО ГОЛОС (Poll)
        if (votedOptionIndex != null && msgId != null) {
            val index = messages.indexOfFirst { it.id == msgId }
            if (index != -1) {
                val msg = messages[index]
                // A vote counts only on a poll and only for an index inside its options; with 3
                // options, indices 0 to 2 count and 3 is ignored.
                if (msg.isPoll && votedOptionIndex in msg.pollOptions.indices) {
                    val newVotes = msg.pollVotes.toMutableMap()
                    newVotes[votedOptionIndex] = (newVotes[votedOptionIndex] ?: 0) + 1
                    messages[index] = msg.copy(pollVotes = newVotes)
                }
            }
            return // Голос обработан, просто обновили UI и выходим!
        }

        // 4. ЕСЛИ ЭТО ОБНОВЛЕНИЕ АВАТАРА
        if (audioBytes != null && text == "Avatar Updated") {
            val index = connectedUsers.indexOfFirst { it.id == peerId }
            if (index != -1) {
                connectedUsers[index] = connectedUsers[index].copy(avatar = audioBytes)

                val peerName = connectedUsers[index].name
                for (i in messages.indices) {
                    // Past received messages are matched by senderName, not peer id.
                    if (!messages[i].isFromMe && messages[i].senderName == peerName) {
                        messages[i] = messages[i].copy(senderAvatar = audioBytes)
                    }
                }
            }
            return // Аватарка обработана, выходим!
        }

        // 5. ЕСЛИ ЭТО ОБЫЧНОЕ СООБЩЕНИЕ (Текст, Статика, Файл или Новый Опрос)
        val senderInfo = connectedUsers.find { it.id == peerId }

        // A missing msgId gets a random UUID; audio is kept only for the "Voice Note" marker, and
        // any non-null pollOptions, even empty, makes a poll.
        val msg = Message(
            id = msgId ?: UUID.randomUUID().toString(),
            text = text,
            senderName = senderName,
            isFromMe = false,
            imageData = imageBytes,
            audioData = if (text == "Voice Note") audioBytes else null,
            latitude = lat,
            longitude = lng,
            fileName = fileName,
            isSOS = sosFlag,
            isPoll = pollOptions != null, // Делаем сообщением-опросом, если пришли варианты!
            pollOptions = pollOptions ?: emptyList(),
            senderAvatar = senderInfo?.avatar // Мгновенно подставляем живую аватарку отправителя!
        )

        messages.add(0, msg) // Вставляем сообщение в начало ленты
    }
}
