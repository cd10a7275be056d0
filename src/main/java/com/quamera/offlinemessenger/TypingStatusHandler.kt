/*
 * Keeps a map from peer id to display name of peers currently typing, adding on true and removing
 * on false.
 */
package com.quamera.offlinemessenger

import androidx.compose.runtime.snapshots.SnapshotStateMap

class TypingStatusHandler(
    private val typingUsers: SnapshotStateMap<String, String>
) : (String, String, Boolean) -> Unit {

    override fun invoke(id: String, name: String, isTyping: Boolean) {
        if (isTyping) {
            typingUsers[id] = name
        } else {
            typingUsers.remove(id)
        }
    }
}
