// Stand-in of Google Nearby Connections: an in-process medium for running and testing the app without devices.
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

object Nearby {
    /** Each client is one device on the in-process medium, with its own endpoint id. */
    @JvmStatic
    fun getConnectionsClient(context: Context): ConnectionsClient = ConnectionsClient()
}
