/*
 * Marks the selected connected user as the active private chat partner by storing their id in
 * shared state.
 */
package com.quamera.offlinemessenger

import androidx.compose.runtime.MutableState

internal class ConnectedUserSelect(
    private val activePrivateChatUserId: MutableState<String?>
) : (ConnectedUser) -> Unit {
    override fun invoke(user: ConnectedUser) {
        activePrivateChatUserId.value = user.id
    }
}
