/*
 * Runs a peer-to-peer chat over Google Nearby Connections: the device advertises and discovers
 * under one service id, accepts every connection on both sides, and keeps the names of linked
 * peers in a map that every broadcast iterates. Once a connection succeeds, each side sends its
 * public key in a KEY: payload. Every later payload is a short type prefix followed by content
 * encrypted for that one endpoint. Outgoing calls build the prefixed text, encrypt it per peer and
 * send it as bytes, or as a stream for large media. Incoming payloads are split by prefix,
 * decrypted, parsed and handed to the app through the assignable callback properties, which do
 * nothing by default.
 */
package com.quamera.offlinemessenger

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import kotlin.concurrent.thread

/**
 * Holds one ConnectionsClient for the given context. The on… lambdas should be assigned before
 * advertising or discovery starts, because any event that arrives earlier reaches only the empty
 * defaults and is lost.
 */
class NearbyManager(private val context: Context) {
    private val connectionsClient: ConnectionsClient = Nearby.getConnectionsClient(context)
    /**
     * Advertiser and discoverer must pass the same service id or they never see each other, so
     * changing this string cuts this app off from peers still using the old value.
     */
    private val serviceId = "com.quamera.offlinemessenger.SERVICE_ID"
    /**
     * P2P_CLUSTER lets a device hold several links at once in both directions, which the endpoint
     * map and the broadcast loops rely on. Advertising and discovery both pass this same strategy.
     */
    private val strategy = Strategy.P2P_CLUSTER

    /**
     * Holds this device's key pair and the public keys received from peers, keyed by endpoint id.
     * Every payload except KEY: passes through it.
     */
    private val securityManager = SecurityManager(context)

    var onUserDiscovered: ((endpointId: String, endpointName: String) -> Unit) = { _, _ -> }
    var onUserLost: ((endpointId: String) -> Unit) = { _ -> }
    var onConnectionEstablished: ((endpointId: String, endpointName: String) -> Unit) = { _, _ -> }
    /**
     * Single sink for every chat content type, told apart by which slots are set and which are
     * null. For example, a vote sets only msgId and voteIndex besides the text "Vote". An avatar
     * arrives in the audioData slot with a null msgId, which together with its text tells it apart
     * from a voice note.
     */
    var onMessageReceived: ((endpointId: String, fromName: String, text: String, imageData: ByteArray?, lat: Double?, lng: Double?, fileName: String?, emoji: String?, isSOS: Boolean, msgId: String?, audioData: ByteArray?, pollOptions: List<String>?, voteIndex: Int?) -> Unit) = { _, _, _, _, _, _, _, _, _, _, _, _, _ -> }
    var onCategoriesReceived: ((endpointId: String, categories: Set<String>) -> Unit) = { _, _ -> }
    var onPrivateMessageReceived: ((endpointId: String, msgId: String, text: String) -> Unit) = { _, _, _ -> }
    var onTypingIndicator: ((endpointId: String, senderName: String, isTyping: Boolean) -> Unit) = { _, _, _ -> }
    var onMessageAck: ((messageId: String, endpointId: String) -> Unit) = { _, _ -> }
    var onPinnedMessage: ((msgId: String?, senderName: String?) -> Unit) = { _, _ -> }
    var onKeyExchanged: ((endpointId: String) -> Unit) = { _ -> }
    var onConnectionFailed: ((endpointId: String, reason: String) -> Unit) = { _, _ -> }
    var onConnectionDropped: ((endpointId: String) -> Unit) = { _ -> }
    var onDistanceChanged: ((endpointId: String, distance: Int) -> Unit) = { _, _ -> }

    
    /**
     * Filled when a connection is initiated, before the result is known, so it names both pending
     * and live links. Sender names are looked up here, falling back to "Unknown", and every
     * broadcast loops over its keys.
     */
    private val connectedEndpoints = mutableMapOf<String, String>() // id -> name
    /**
     * Blocks a second request to a peer while one is in flight. It is cleared on initiation, on
     * failure, on disconnect and in stopAll.
     */
    private val pendingRequests = mutableSetOf<String>() // ids of endpoints we've sent a request to

    private val endpointDiscoveryCallback = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            // Discovery only reports peers. A link forms only when requestConnection is called
            // with the reported id.
            onUserDiscovered(endpointId, info.endpointName)
        }

        override fun onEndpointLost(endpointId: String) {
            onUserLost(endpointId)
        }
    }

    private val connectionLifecycleCallback = object : ConnectionLifecycleCallback() {
        // Runs both for requests this device sent and for requests it received, and accepts every
        // one without asking the user. The remote name is stored now because onConnectionResult
        // gets no ConnectionInfo.
        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
            pendingRequests.remove(endpointId) // The connection is being set up, so it is no longer pending
            // Accepting registers payloadCallback for this endpoint, so every later payload from
            // it is decoded there.
            connectionsClient.acceptConnection(endpointId, payloadCallback)
            connectedEndpoints[endpointId] = info.endpointName
        }

        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
            if (result.status.isSuccess) {
                val name = connectedEndpoints[endpointId] ?: "Unknown"
                // Both sides do this, so each one ends up holding the other's public key through
                // the KEY: branch of payloadCallback.
                sendPublicKey(endpointId)
                onConnectionEstablished(endpointId, name)
            } else {
                // A refused or failed link drops the name stored at initiation so broadcasts skip
                // it. The app is not told, unlike with a disconnect.
                connectedEndpoints.remove(endpointId)
                pendingRequests.remove(endpointId)
            }
        }


        override fun onDisconnected(endpointId: String) {
            connectedEndpoints.remove(endpointId)
            // Clearing both collections lets a later requestConnection to the same id go through
            // again.
            pendingRequests.remove(endpointId)
            onConnectionDropped(endpointId)
        }
    }

    private val payloadCallback = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            // Photos, documents, voice notes and avatars outgrow a bytes payload and come as a
            // stream: it is read off the main thread, then handled there as bytes.
            if (payload.type == Payload.Type.STREAM) {
                // The stream is taken here but read on a worker thread, because readBytes blocks
                // until the whole transfer has arrived.
                val input = payload.asStream()!!.asInputStream()
                thread {
                    // A transfer cut off part way is dropped, like a payload that does not decrypt.
                    val bytes = try { input.use { it.readBytes() } } catch (_: IOException) { return@thread }
                    // Wrapping the bytes as a BYTES payload and re-entering this method on the
                    // main looper reuses the prefix parsing below. It also keeps the map lookups
                    // off the worker thread.
                    Handler(Looper.getMainLooper()).post { onPayloadReceived(endpointId, Payload.fromBytes(bytes)) }
                }
            }
            // A STREAM payload fails this test, so the block above is all it gets on first
            // arrival. Its content comes back here as bytes through the repost.
            if (payload.type == Payload.Type.BYTES) {
                // The whole payload is decoded as UTF-8 text. Binary content travels inside it as
                // the encoded ciphertext that decryptBytes takes.
                val data = String(payload.asBytes()!!, StandardCharsets.UTF_8)
                val senderName = connectedEndpoints[endpointId] ?: "Unknown"
                
                // Each payload is a type prefix followed by its (mostly encrypted) content
                if (data.startsWith("KEY:")) {
                    // KEY: is the only type sent unencrypted. The key text is stored under this
                    // endpoint id, and the app learns it can now talk to that peer.
                    securityManager.setPeerPublicKey(endpointId, data.substring(4))
                    onKeyExchanged(endpointId)
                } else if (data.startsWith("MSG:")) {
                    val encryptedContent = data.substring(4)
                    // A payload that does not decrypt ends this call with a bare return, and
                    // nothing reaches the app. Every branch below does the same.
                    val decryptedContent = securityManager.decryptMessage(encryptedContent) ?: return
                    // The split is at the first bar, so the text may itself hold bars: "42|a|b"
                    // yields id "42" and text "a|b". A body with no bar is dropped.
                    val separatorIndex = decryptedContent.indexOf("|")
                    if (separatorIndex != -1) {
                        val msgId = decryptedContent.substring(0, separatorIndex)
                        val text = decryptedContent.substring(separatorIndex + 1)
                        onMessageReceived(endpointId, senderName, text, null, null, null, null, null, false, msgId, null, null, null)
                    }
                } else if (data.startsWith("IMG:")) {
                    val encryptedPayload = data.substring(4)
                    val separatorIndex = encryptedPayload.indexOf("|")
                    if (separatorIndex != -1) {
                        // Unlike MSG:, the message id travels unencrypted before the bar and only
                        // the image bytes are encrypted, matching broadcastImage.
                        val msgId = encryptedPayload.substring(0, separatorIndex)
                        val encryptedData = encryptedPayload.substring(separatorIndex + 1)
                        val imageData = securityManager.decryptBytes(encryptedData) ?: return
                        onMessageReceived(endpointId, senderName, "", imageData, null, null, null, null, false, msgId, null, null, null)
                    }
                } else if (data.startsWith("LOC:")) {
                    val encryptedLoc = data.substring(4)
                    val decryptedLoc = securityManager.decryptMessage(encryptedLoc) ?: return
                    val sepIdx = decryptedLoc.indexOf("|")
                    if (sepIdx != -1) {
                        val msgId = decryptedLoc.substring(0, sepIdx)
                        // Coordinates come from Double.toString, so "7|51.5,-0.12" gives id "7",
                        // lat 51.5 and lng -0.12. Anything other than two parseable numbers is
                        // dropped silently.
                        val coords = decryptedLoc.substring(sepIdx + 1).split(",")

                        if (coords.size == 2) {
                            val lat = coords[0].toDoubleOrNull()
                            val lng = coords[1].toDoubleOrNull()
                            if (lat != null && lng != null) {
                                onMessageReceived(endpointId, senderName, "Location shared", null, lat, lng, null, null, false, msgId, null, null, null)
                            }
                        }
                    }
                } else if (data.startsWith("DOC:")) {
                    val encryptedPayload = data.substring(4)
                    val separatorIndex1 = encryptedPayload.indexOf("|")
                    if (separatorIndex1 != -1) {
                        val msgId = encryptedPayload.substring(0, separatorIndex1)
                        val remaining = encryptedPayload.substring(separatorIndex1 + 1)
                        // The ciphertext is Base64, so the last "|" ends the file name, which may hold one.
                        val separatorIndex2 = remaining.lastIndexOf("|")
                        if (separatorIndex2 != -1) {
                            // The file name, like the id, arrives unencrypted and becomes part of
                            // the displayed text.
                            val fileName = remaining.substring(0, separatorIndex2)
                            val encryptedFileContent = remaining.substring(separatorIndex2 + 1)
                            val fileContent = securityManager.decryptBytes(encryptedFileContent) ?: return
                            onMessageReceived(endpointId, senderName, "Shared a document: $fileName", fileContent, null, null, fileName, null, false, msgId, null, null, null)
                        }
                    }
                } else if (data.startsWith("AUD:")) {
                    val encryptedPayload = data.substring(4)
                    val separatorIndex = encryptedPayload.indexOf("|")
                    if (separatorIndex != -1) {
                        val msgId = encryptedPayload.substring(0, separatorIndex)
                        val encryptedAudio = encryptedPayload.substring(separatorIndex + 1)
                        val audioData = securityManager.decryptBytes(encryptedAudio) ?: return
                        // Voice notes use the audioData slot and carry a message id, which tells
                        // them apart from avatars.
                        onMessageReceived(endpointId, senderName, "Voice Note", null, null, null, null, null, false, msgId, audioData, null, null)
                    }
                } else if (data.startsWith("SOS:")) {
                    val encryptedEmergency = data.substring(4)
                    val decryptedEmergency = securityManager.decryptMessage(encryptedEmergency) ?: return
                    val sepIdx = decryptedEmergency.indexOf("|")
                    if (sepIdx != -1) {
                        val msgId = decryptedEmergency.substring(0, sepIdx)
                        val text = decryptedEmergency.substring(sepIdx + 1)
                        // Same layout as MSG:, but with the isSOS flag set so the app can treat
                        // the message as an emergency.
                        onMessageReceived(endpointId, senderName, text, null, null, null, null, null, true, msgId, null, null, null)
                    }
                } else if (data.startsWith("REA:")) {
                    val encryptedReact = data.substring(4)
                    val decryptedReact = securityManager.decryptMessage(encryptedReact) ?: return
                    // split keeps every part, so an emoji or id holding "|" gives more than two
                    // parts and the reaction is dropped. The emoji goes in the emoji slot and the
                    // id of the reacted-to message in msgId.
                    val parts = decryptedReact.split("|")
                    if (parts.size == 2) {
                        onMessageReceived(endpointId, senderName, "Reaction", null, null, null, null, parts[1], false, parts[0], null, null, null)
                    }
                } else if (data.startsWith("AVT:")) {
                    val encryptedAvatar = data.substring(4)
                    val avatarData = securityManager.decryptBytes(encryptedAvatar) ?: return
                    // An avatar has no message id and is passed in the audioData slot.
                    onMessageReceived(endpointId, senderName, "Avatar Updated", null, null, null, null, null, false, null, avatarData, null, null)
                } else if (data.startsWith("POL:")) {
                    val encryptedPoll = data.substring(4)
                    val decryptedPoll = securityManager.decryptMessage(encryptedPoll) ?: return
                    // Fields are split on "#" and options on "|". For example,
                    // "p1#Lunch?#Pizza|Soup" gives id p1, question "Lunch?" and options [Pizza,
                    // Soup]. A "#" inside the question or an option makes more than three parts,
                    // and the poll is dropped.
                    val pollParts = decryptedPoll.split("#")
                    if (pollParts.size == 3) {
                        val msgId = pollParts[0]
                        val question = pollParts[1]
                        val options = pollParts[2].split("|")
                        onMessageReceived(endpointId, senderName, question, null, null, null, null, null, false, msgId, null, options, null)
                    }
                } else if (data.startsWith("VOT:")) {
                    val encryptedVote = data.substring(4)
                    val decryptedVote = securityManager.decryptMessage(encryptedVote) ?: return
                    val voteParts = decryptedVote.split("|")
                    if (voteParts.size == 2) {
                        val msgId = voteParts[0]
                        // The index is passed on as sent. It is not checked against the poll's
                        // option count here.
                        val optIdx = voteParts[1].toIntOrNull()
                        if (optIdx != null) {
                            onMessageReceived(endpointId, senderName, "Vote", null, null, null, null, null, false, msgId, null, null, optIdx)
                        }
                    }
                } else if (data.startsWith("TYP:")) {
                    val encryptedTyp = data.substring(4)
                    val decryptedTyp = securityManager.decryptMessage(encryptedTyp) ?: return
                    // Any decrypted text other than "1" counts as stopped typing.
                    onTypingIndicator(endpointId, senderName, decryptedTyp == "1")
                } else if (data.startsWith("ACK:")) {
                    val encryptedAck = data.substring(4)
                    val msgId = securityManager.decryptMessage(encryptedAck) ?: return
                    // The decrypted text is the whole message id. The endpoint id tells the app
                    // which peer reported having the message.
                    onMessageAck(msgId, endpointId)
                } else if (data.startsWith("PIN:")) {
                    val encryptedPin = data.substring(4)
                    val decryptedPin = securityManager.decryptMessage(encryptedPin) ?: return
                    // "CLEAR" is the unpin signal, matching a broadcastPin call with a null id.
                    if (decryptedPin == "CLEAR") {
                        onPinnedMessage(null, null)
                    } else {
                        val parts = decryptedPin.split("#")
                        if (parts.size == 2) {
                            onPinnedMessage(parts[0], parts[1])
                        }
                    }
                } else if (data.startsWith("CAT:")) {
                    val encryptedCat = data.substring(4)
                    val decryptedCat = securityManager.decryptMessage(encryptedCat) ?: return
                    // Blank entries are removed, so an empty set, which sendCategories sends as an
                    // empty string, arrives as an empty set.
                    val categories = decryptedCat.split(",").filter { it.isNotBlank() }.toSet()
                    onCategoriesReceived(endpointId, categories)
                } else if (data.startsWith("PRIV:")) {
                    // The prefix is five characters, hence substring(5). None of the
                    // four-character prefixes tested earlier is a prefix of it.
                    val encryptedPriv = data.substring(5)
                    val decryptedPriv = securityManager.decryptMessage(encryptedPriv) ?: return
                    // limit = 2 splits at the first bar only, so the private text may hold bars,
                    // as in MSG:.
                    val split = decryptedPriv.split("|", limit = 2)
                    if (split.size == 2) {
                        onPrivateMessageReceived(endpointId, split[0], split[1])
                    }
                }

            }
        }

        // Transfer progress is not tracked. A stream is handled once it has been read whole in
        // onPayloadReceived.
        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
    }

    /**
     * The user name is what discovering peers see as endpointName. A failure is reported under the
     * id "local" because no peer is involved.
     */
    fun startAdvertising(userName: String) {
        val options = AdvertisingOptions.Builder().setStrategy(strategy).build()
        connectionsClient.startAdvertising(userName, serviceId, connectionLifecycleCallback, options)
            .addOnFailureListener {
                onConnectionFailed("local", "Discovery active")
            }
    }

    /**
     * Found and lost peers arrive at endpointDiscoveryCallback. A failure is reported under the id
     * "local", as with advertising.
     */
    fun startDiscovery() {
        val options = DiscoveryOptions.Builder().setStrategy(strategy).build()
        connectionsClient.startDiscovery(serviceId, endpointDiscoveryCallback, options)
            .addOnFailureListener {
                onConnectionFailed("local", "Searching active")
            }
    }

    fun requestConnection(userName: String, endpointId: String) {
        // Skips peers that are already linked or have a request in flight, so repeated calls for
        // one peer send only one request.
        if (connectedEndpoints.containsKey(endpointId) || pendingRequests.contains(endpointId)) return
        
        // The peer is marked before the call, so a second call made before the task completes is
        // blocked too.
        pendingRequests.add(endpointId)
        connectionsClient.requestConnection(userName, endpointId, connectionLifecycleCallback)
            .addOnFailureListener { e ->
                pendingRequests.remove(endpointId)
                // A failure whose message contains "8003" only clears the pending mark. Any other
                // failure is reported to the app with a fixed text.
                if (e.message?.contains("8003") != true) {
                    onConnectionFailed(endpointId, "Please Wait ... Scanning For Users")
                }
            }
    }

    /**
     * Each peer gets its own ciphertext because encryption takes the endpoint id, and a null
     * result skips only that peer. The id and the text travel together inside the encryption as
     * "id|text".
     */
    fun broadcastMessage(messageId: String, message: String) {
        connectedEndpoints.keys.forEach { endpointId ->
            val encryptedMessage = securityManager.encryptMessage(endpointId, "$messageId|$message") ?: return@forEach
            val payloadData = "MSG:$encryptedMessage"
            val payload = Payload.fromBytes(payloadData.toByteArray(StandardCharsets.UTF_8))
            connectionsClient.sendPayload(endpointId, payload)
        }
    }

    fun broadcastImage(messageId: String, imageData: ByteArray) {
        connectedEndpoints.keys.forEach { endpointId ->
            val encryptedData = securityManager.encryptBytes(endpointId, imageData) ?: return@forEach
            val payloadData = "IMG:$messageId|$encryptedData"
            // Images, documents, voice notes and avatars go out as streams of the same prefixed
            // text. The receiver reads each stream whole and parses it like a bytes payload.
            val payload = Payload.fromStream(ByteArrayInputStream(payloadData.toByteArray(StandardCharsets.UTF_8)))
            connectionsClient.sendPayload(endpointId, payload)
        }
    }

    fun broadcastLocation(messageId: String, lat: Double, lng: Double) {
        // Built once outside the loop because it does not depend on the peer. Double.toString
        // always writes a dot and never a comma, which the receiver's comma split relies on.
        val locString = "$messageId|$lat,$lng"
        connectedEndpoints.keys.forEach { endpointId ->
            val encryptedLoc = securityManager.encryptMessage(endpointId, locString) ?: return@forEach
            val payloadData = "LOC:$encryptedLoc"
            val payload = Payload.fromBytes(payloadData.toByteArray(StandardCharsets.UTF_8))
            connectionsClient.sendPayload(endpointId, payload)
        }
    }

    fun broadcastDocument(messageId: String, fileName: String, fileData: ByteArray) {
        connectedEndpoints.keys.forEach { endpointId ->
            val encryptedData = securityManager.encryptBytes(endpointId, fileData) ?: return@forEach
            // A name like "a|b.pdf" arrives intact because the receiver splits at the first bar
            // after the id and at the last bar.
            val payloadData = "DOC:$messageId|$fileName|$encryptedData"
            val payload = Payload.fromStream(ByteArrayInputStream(payloadData.toByteArray(StandardCharsets.UTF_8)))
            connectionsClient.sendPayload(endpointId, payload)
        }
    }

    fun broadcastVoiceNote(messageId: String, audioData: ByteArray) {
        connectedEndpoints.keys.forEach { endpointId ->
            val encryptedData = securityManager.encryptBytes(endpointId, audioData) ?: return@forEach
            val payloadData = "AUD:$messageId|$encryptedData"
            val payload = Payload.fromStream(ByteArrayInputStream(payloadData.toByteArray(StandardCharsets.UTF_8)))
            connectionsClient.sendPayload(endpointId, payload)
        }
    }

    /**
     * Same format as broadcastMessage under the SOS: prefix, which makes the receiver set isSOS.
     */
    fun broadcastSOS(messageId: String, message: String) {
        connectedEndpoints.keys.forEach { endpointId ->
            val encryptedMessage = securityManager.encryptMessage(endpointId, "$messageId|$message") ?: return@forEach
            val payloadData = "SOS:$encryptedMessage"
            val payload = Payload.fromBytes(payloadData.toByteArray(StandardCharsets.UTF_8))
            connectionsClient.sendPayload(endpointId, payload)
        }
    }

    fun broadcastReaction(messageId: String, emoji: String) {
        connectedEndpoints.keys.forEach { endpointId ->
            val encryptedData = securityManager.encryptMessage(endpointId, "$messageId|$emoji") ?: return@forEach
            val payloadData = "REA:$encryptedData"
            val payload = Payload.fromBytes(payloadData.toByteArray(StandardCharsets.UTF_8))
            connectionsClient.sendPayload(endpointId, payload)
        }
    }

    fun broadcastAvatar(avatarData: ByteArray) {
        connectedEndpoints.keys.forEach { endpointId ->
            sendAvatar(endpointId, avatarData)
        }
    }

    fun sendAvatar(endpointId: String, avatarData: ByteArray) {
        // Unlike the other sends, no message id is carried, matching the AVT: branch that passes a
        // null msgId.
        val encryptedData = securityManager.encryptBytes(endpointId, avatarData) ?: return
        val payload = Payload.fromStream(ByteArrayInputStream("AVT:$encryptedData".toByteArray(StandardCharsets.UTF_8)))
        connectionsClient.sendPayload(endpointId, payload)
    }

    fun broadcastCategories(categories: Set<String>) {
        connectedEndpoints.keys.forEach { endpointId ->
            sendCategories(endpointId, categories)
        }
    }

    fun sendCategories(endpointId: String, categories: Set<String>) {
        // An empty set joins to an empty string, which is still encrypted and sent.
        val catString = categories.joinToString(",")
        val encryptedCat = securityManager.encryptMessage(endpointId, catString) ?: return
        val payload = Payload.fromBytes("CAT:$encryptedCat".toByteArray(StandardCharsets.UTF_8))
        connectionsClient.sendPayload(endpointId, payload)
    }

    /**
     * Sent to one peer only. The receiver gets it through onPrivateMessageReceived rather than
     * onMessageReceived.
     */
    fun sendPrivateMessage(endpointId: String, messageId: String, text: String) {
        val encryptedMessage = securityManager.encryptMessage(endpointId, "$messageId|$text") ?: return
        val payload = Payload.fromBytes("PRIV:$encryptedMessage".toByteArray(StandardCharsets.UTF_8))
        connectionsClient.sendPayload(endpointId, payload)
    }

    fun broadcastPoll(messageId: String, question: String, options: List<String>) {
        // Options are joined with "|" and the fields with "#", the two separators the POL: branch
        // splits on.
        val optionsStr = options.joinToString("|")
        connectedEndpoints.keys.forEach { endpointId ->
            val encryptedData = securityManager.encryptMessage(endpointId, "$messageId#$question#$optionsStr") ?: return@forEach
            val payloadData = "POL:$encryptedData"
            val payload = Payload.fromBytes(payloadData.toByteArray(StandardCharsets.UTF_8))
            connectionsClient.sendPayload(endpointId, payload)
        }
    }

    fun broadcastPollVote(messageId: String, optionIndex: Int) {
        connectedEndpoints.keys.forEach { endpointId ->
            val encryptedData = securityManager.encryptMessage(endpointId, "$messageId|$optionIndex") ?: return@forEach
            val payloadData = "VOT:$encryptedData"
            val payload = Payload.fromBytes(payloadData.toByteArray(StandardCharsets.UTF_8))
            connectionsClient.sendPayload(endpointId, payload)
        }
    }

    fun broadcastTyping(isTyping: Boolean) {
        connectedEndpoints.keys.forEach { endpointId ->
            val encryptedData = securityManager.encryptMessage(endpointId, if (isTyping) "1" else "0") ?: return@forEach
            val payloadData = "TYP:$encryptedData"
            val payload = Payload.fromBytes(payloadData.toByteArray(StandardCharsets.UTF_8))
            connectionsClient.sendPayload(endpointId, payload)
        }
    }

    fun broadcastAck(messageId: String) {
        // Goes to every linked peer, not only to the sender of the message. Each receiver gets the
        // id together with the endpoint that sent the ack.
        connectedEndpoints.keys.forEach { endpointId ->
            val encryptedData = securityManager.encryptMessage(endpointId, messageId) ?: return@forEach
            val payloadData = "ACK:$encryptedData"
            val payload = Payload.fromBytes(payloadData.toByteArray(StandardCharsets.UTF_8))
            connectionsClient.sendPayload(endpointId, payload)
        }
    }

    fun broadcastPin(messageId: String?, senderName: String?) {
        connectedEndpoints.keys.forEach { endpointId ->
            val data = if (messageId != null) "$messageId#$senderName" else "CLEAR"
            val encryptedData = securityManager.encryptMessage(endpointId, data) ?: return@forEach
            val payloadData = "PIN:$encryptedData"
            val payload = Payload.fromBytes(payloadData.toByteArray(StandardCharsets.UTF_8))
            connectionsClient.sendPayload(endpointId, payload)
        }
    }

    /**
     * Sent unencrypted. The key text from getMyPublicKey follows the KEY: prefix unchanged.
     */
    private fun sendPublicKey(endpointId: String) {
        val keyData = securityManager.getMyPublicKey()
        val payload = Payload.fromBytes("KEY:$keyData".toByteArray(StandardCharsets.UTF_8))
        connectionsClient.sendPayload(endpointId, payload)
    }

    /**
     * Stops both roles and every link, then forgets local state so later requests to the same ids
     * are not blocked.
     */
    fun stopAll() {
        connectionsClient.stopAdvertising()
        connectionsClient.stopDiscovery()
        connectionsClient.stopAllEndpoints()
        connectedEndpoints.clear()
        pendingRequests.clear()
    }
}
