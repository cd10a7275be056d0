/*
 * Adds a connected peer to the observable user list once per id.
 */
package com.quamera.offlinemessenger

import androidx.compose.runtime.snapshots.SnapshotStateList

class AddConnectedUserHandler(
    private val connectedUsers: SnapshotStateList<ConnectedUser>
) : (String, String) -> Unit {

    override fun invoke(id: String, name: String) {
        // A repeated id keeps the first name seen.
        if (connectedUsers.none { it.id == id }) {
            connectedUsers.add(ConnectedUser(id, name))
        }
    }
}
