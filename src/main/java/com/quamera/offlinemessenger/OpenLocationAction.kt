/*
 * Opens a message's shared coordinates in whatever app handles geo links, with a pin labelled
 * "Shared Location".
 */
package com.quamera.offlinemessenger

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenLocationAction(
    private val message: Message,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // For latitude 1.5 and longitude 2.5 this gives "geo:1.5,2.5?q=1.5,2.5(Shared+Location)".
        val geoUri =
            "geo:${message.latitude},${message.longitude}?q=${message.latitude},${message.longitude}(Shared+Location)"
        val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(geoUri))
        context.startActivity(mapIntent)
    }
}
