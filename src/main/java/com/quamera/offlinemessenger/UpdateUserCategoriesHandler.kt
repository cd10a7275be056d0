/*
 * Replaces the category set of the connected user with the given id.
 */
package com.quamera.offlinemessenger

import androidx.compose.runtime.snapshots.SnapshotStateList

class UpdateUserCategoriesHandler(
    private val connectedUsers: SnapshotStateList<ConnectedUser>
) : (String, Set<String>) -> Unit {

    override fun invoke(id: String, categories: Set<String>) {
        val idx = connectedUsers.indexOfFirst { it.id == id }
        if (idx != -1) {
            // Writing a copy back notifies list observers; an unknown id is ignored.
            connectedUsers[idx] = connectedUsers[idx].copy(categories = categories)
        }
    }
}
