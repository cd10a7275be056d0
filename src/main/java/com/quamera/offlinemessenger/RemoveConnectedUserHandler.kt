/*
 * Drops a peer id from both the connected-user list and the distance map.
 */
package com.quamera.offlinemessenger

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

class RemoveConnectedUserHandler(
    private val connectedUsers: SnapshotStateList<ConnectedUser>,
    private val userDistances: SnapshotStateMap<String, String>
) : (String) -> Unit {

    override fun invoke(id: String) {
        // Every entry with this id goes; an unknown id leaves both unchanged.
        connectedUsers.removeAll { it.id == id }
        userDistances.remove(id)
    }
}
