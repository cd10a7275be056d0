// Stand-in of Google Nearby Connections: an in-process medium for running and testing the app without devices.
package com.google.android.gms.nearby.connection

import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.InputStream

/** The medium: every device by its endpoint id. */
private val devices = mutableMapOf<String, ConnectionsClient>()

/** Callbacks are delivered later on the main thread, as the real service does. */
private fun post(delivery: () -> Unit) {
    Handler(Looper.getMainLooper()).post(delivery)
}

private fun failure(code: Int): Task<Void> = Tasks.forException(ApiException(Status(code)))

private fun done(): Task<Void> = Tasks.forResult(null)

/** As on the real service, a bytes payload holds at most 32 KB; larger content goes as a stream. */
private const val MAX_BYTES_DATA_SIZE = 32768

private class Advert(val name: String, val serviceId: String, val callback: ConnectionLifecycleCallback)

private class Discovery(val serviceId: String, val callback: EndpointDiscoveryCallback)

/** This side of a pending or established connection. */
private class Link(val callback: ConnectionLifecycleCallback) {
    var payloads: PayloadCallback? = null
    var connected = false
}

class ConnectionsClient {
    private val id: String
    private var advert: Advert? = null
    private var discovery: Discovery? = null
    private val links = mutableMapOf<String, Link>()

    init {
        var newId: String
        do {
            newId = (1..4).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".random() }.joinToString("")
        } while (newId in devices)
        id = newId
        devices[id] = this
    }

    private fun others() = devices.values.filter { it !== this }

    /**
     * The options and their strategy are ignored, so any advertiser and discoverer with the same
     * service id find each other; the real service also needs their strategies to match.
     */
    fun startAdvertising(name: String, serviceId: String, callback: ConnectionLifecycleCallback, options: AdvertisingOptions): Task<Void> {
        if (advert != null) return failure(8001)
        advert = Advert(name, serviceId, callback)
        for (other in others()) {
            val found = other.discovery ?: continue
            if (found.serviceId == serviceId) post { found.callback.onEndpointFound(id, DiscoveredEndpointInfo(name)) }
        }
        return done()
    }

    fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void> {
        if (discovery != null) return failure(8002)
        discovery = Discovery(serviceId, callback)
        for (other in others()) {
            val ad = other.advert ?: continue
            if (ad.serviceId == serviceId) post { callback.onEndpointFound(other.id, DiscoveredEndpointInfo(ad.name)) }
        }
        return done()
    }

    fun stopAdvertising() {
        val ad = advert ?: return
        advert = null
        for (other in others()) {
            val found = other.discovery ?: continue
            if (found.serviceId == ad.serviceId) post { found.callback.onEndpointLost(id) }
        }
    }

    fun stopDiscovery() {
        discovery = null
    }

    fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void> {
        val peer = devices[endpointId]
        val ad = peer?.advert
        if (peer == null || peer === this || ad == null) return failure(8011)
        if (endpointId in links) return failure(8003)
        links[endpointId] = Link(callback)
        peer.links[id] = Link(ad.callback)
        post { callback.onConnectionInitiated(endpointId, ConnectionInfo(ad.name)) }
        post { ad.callback.onConnectionInitiated(id, ConnectionInfo(name)) }
        return done()
    }

    fun acceptConnection(endpointId: String, callback: PayloadCallback): Task<Void> {
        val link = links[endpointId] ?: return failure(8011)
        val back = devices.getValue(endpointId).links.getValue(id)
        link.payloads = callback
        if (back.payloads != null && !link.connected) {
            link.connected = true
            back.connected = true
            val success = ConnectionResolution(Status(CommonStatusCodes.SUCCESS))
            post { link.callback.onConnectionResult(endpointId, success) }
            post { back.callback.onConnectionResult(id, success) }
        }
        return done()
    }

    fun sendPayload(endpointId: String, payload: Payload): Task<Void> {
        val link = links[endpointId]
        val receiver = devices[endpointId]?.links?.get(id)?.payloads
        if (link?.connected != true || receiver == null) return failure(8011)
        if ((payload.asBytes()?.size ?: 0) > MAX_BYTES_DATA_SIZE) return failure(CommonStatusCodes.DEVELOPER_ERROR)
        // Only onPayloadReceived is ever called, whereas the real service also reports each
        // transfer's progress and success through onPayloadTransferUpdate.
        post { receiver.onPayloadReceived(id, payload) }
        return done()
    }

    /**
     * Only drops connections and tells each peer; the real call also stops this device's
     * advertising and discovery, which stay on here.
     */
    fun stopAllEndpoints() {
        for (peerId in links.keys) {
            val back = devices[peerId]?.links?.remove(id) ?: continue
            post { back.callback.onDisconnected(id) }
        }
        links.clear()
    }
}

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, info: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, result: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}

class ConnectionInfo(val endpointName: String)

class DiscoveredEndpointInfo(val endpointName: String)

class ConnectionResolution(val status: Status)

class PayloadTransferUpdate

class Payload private constructor(private val bytes: ByteArray?, private val stream: Stream?) {
    val type: Int = if (stream != null) Type.STREAM else Type.BYTES

    fun asBytes(): ByteArray? = bytes

    fun asStream(): Stream? = stream

    /** In this medium the receiver reads the sender's own stream. */
    class Stream(private val input: InputStream) {
        fun asInputStream(): InputStream = input
    }

    object Type {
        const val BYTES = 1
        const val STREAM = 3
    }

    companion object {
        @JvmStatic
        fun fromBytes(bytes: ByteArray): Payload = Payload(bytes, null)

        @JvmStatic
        fun fromStream(input: InputStream): Payload = Payload(null, Stream(input))
    }
}

class Strategy private constructor() {
    companion object {
        @JvmField
        val P2P_CLUSTER = Strategy()
    }
}

class AdvertisingOptions(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_CLUSTER
        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
        fun build() = AdvertisingOptions(strategy)
    }
}

class DiscoveryOptions(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_CLUSTER
        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
        fun build() = DiscoveryOptions(strategy)
    }
}
