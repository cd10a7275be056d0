package com.quamera.offlinemessenger

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

class UserDiscoveredHandler(
    private val userDistances: SnapshotStateMap<String, String>,
    private val activity: MainActivity,
    private val userName: MutableState<String?>
) : (String, String) -> Unit {

    override fun invoke(id: String, name: String) {
        // A found endpoint is in radio range; the connection is requested under the current name.
        userDistances[id] = activity.getString(R.string.distance_near)
        activity.nearbyManager.requestConnection(userName.value ?: return, id)
    }
}
