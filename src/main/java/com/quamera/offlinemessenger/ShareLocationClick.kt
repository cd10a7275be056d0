/*
 * Shares the device's last known position. After checking the fine-location permission, it reads
 * the fused provider's cached location asynchronously, then sends it to nearby devices, online and
 * into the local list, or reports an error.
 */
package com.quamera.offlinemessenger

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ShareLocationClick(private val context: Context, private val fusedLocationClient: FusedLocationProviderClient, private val onError: (String) -> Unit, private val myAvatar: ByteArray?, private val nearbyManager: NearbyManager, private val scope: CoroutineScope, private val messages: SnapshotStateList<Message>, private val onlineManager: OnlineManager, private val myName: String) :
    () -> Unit {
    override fun invoke() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // lastLocation is a Task, so this listener runs later and handles only the success
            // result.
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                location?.let {
                    val msg = Message(text = context.getString(R.string.location_shared), senderName = "Me", isFromMe = true, latitude = it.latitude, longitude = it.longitude, senderAvatar = myAvatar)
                    nearbyManager.broadcastLocation(msg.id, it.latitude, it.longitude)
                    scope.launch {
                        onlineManager.sendMessage(msg.id, myName, myName, context.getString(R.string.location_shared), latitude = it.latitude, longitude = it.longitude)
                    }
                    // Index 0 keeps the newest message at the head of the list.
                    messages.add(0, msg)
                } ?: onError(context.getString(R.string.unable_get_location))
            }
        } else {
            onError(context.getString(R.string.location_permission_required))
        }
    }
}
