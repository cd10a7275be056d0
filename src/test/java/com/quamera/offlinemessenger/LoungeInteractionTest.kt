package com.quamera.offlinemessenger

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LoungeInteractionTest : AppTest() {
    private fun field(label: Int, text: String) {
        compose.onNode(hasSetTextAction() and hasText(str(label))).performTextReplacement(text)
    }

    private fun longPress(text: String) {
        compose.onNodeWithText(text).performTouchInput { longClick() }
        idle()
    }

    @Test
    fun sosGoesOutAndComesInAsAnEmergency() {
        val bob = peer("Bob")
        launch()
        clickText(str(R.string.sos_btn))
        assertTrue(bob.inbox.single().sos)
        bob.nearby.broadcastSOS("s1", "Trapped")
        idle()
        compose.onNodeWithText("Trapped").assertExists()
        compose.onAllNodesWithText(str(R.string.sos_emergency)).assertCountEquals(2)
    }

    @Test
    fun pollNeedsAllFieldsKeepsTextOnCancelAndCountsValidVotes() {
        val bob = peer("Bob")
        launch()
        click(R.string.create_poll)
        field(R.string.question_label, "Lunch?")
        clickText(str(R.string.post_poll))
        assertTrue(bob.inbox.isEmpty())
        clickText(str(R.string.cancel))
        click(R.string.create_poll)
        compose.onNode(hasSetTextAction() and hasText("Lunch?")).assertExists()
        field(R.string.option_1, "Pizza")
        field(R.string.option_2, "Sushi")
        clickText(str(R.string.post_poll))
        val poll = bob.inbox.single()
        assertEquals(listOf("Pizza", "Sushi"), poll.poll)
        clickText("Pizza (0)")
        assertEquals(0, bob.inbox.last().vote)
        bob.nearby.broadcastPollVote(poll.msgId!!, 1)
        bob.nearby.broadcastPollVote(poll.msgId!!, 2)
        idle()
        compose.onNodeWithText("Pizza (1)").assertExists()
        compose.onNodeWithText("Sushi (1)").assertExists()
    }

    @Test
    fun reactionsCountPerEmojiAndUnknownMessagesAreSkipped() {
        val bob = peer("Bob")
        launch()
        bob.nearby.broadcastMessage("m1", "Anyone here?")
        idle()
        longPress("Anyone here?")
        clickText("👍")
        assertEquals("m1" to "👍", bob.inbox.last().let { it.msgId to it.emoji })
        bob.nearby.broadcastReaction("m1", "👍")
        bob.nearby.broadcastReaction("unknown", "❤️")
        idle()
        compose.onNodeWithText("👍 2").assertExists()
        compose.onNodeWithText("❤️ 1", substring = true).assertDoesNotExist()
    }

    @Test
    fun pinsAndUnpinsShowOnBothSides() {
        val bob = peer("Bob")
        launch()
        bob.nearby.broadcastMessage("m1", "Meet at noon")
        idle()
        longPress("Meet at noon")
        clickText(str(R.string.pin_message))
        assertEquals("pin:m1:Alice", bob.log.last())
        compose.onNodeWithText(str(R.string.pinned_by, "Alice")).assertExists()
        clickText(str(R.string.unpin))
        assertEquals("pin:null:null", bob.log.last())
        compose.onNodeWithText(str(R.string.pinned_by, "Alice")).assertDoesNotExist()
        bob.nearby.broadcastPin("m1", "Bob")
        idle()
        compose.onNodeWithText(str(R.string.pinned_by, "Bob")).assertExists()
        bob.nearby.broadcastPin(null, null)
        idle()
        compose.onNodeWithText(str(R.string.pinned_by, "Bob")).assertDoesNotExist()
    }

    @Test
    fun typingIsToldBothWays() {
        val bob = peer("Bob")
        launch()
        typeMessage("h")
        typeMessage("")
        assertEquals(listOf("typing:Alice:true", "typing:Alice:false"), bob.log.filter { it.startsWith("typing") })
        bob.nearby.broadcastTyping(true)
        idle()
        compose.onNodeWithText(str(R.string.is_typing, "Bob")).assertExists()
        bob.nearby.broadcastTyping(false)
        idle()
        compose.onNodeWithText(str(R.string.is_typing, "Bob")).assertDoesNotExist()
    }

    @Test
    fun peerAvatarReachesThePeerListAndPastMessages() {
        val bob = peer("Bob")
        launch()
        bob.nearby.broadcastMessage("m1", "Hi")
        idle()
        compose.onNodeWithText("B").assertExists()
        bob.nearby.broadcastAvatar(png())
        await { compose.onAllNodesWithContentDescription("B").fetchSemanticsNodes().isNotEmpty() }
        clickText(str(R.string.network_map))
        compose.onAllNodesWithText("B").assertCountEquals(0)
    }

    @Test
    fun keysOutliveTheInstanceAndForeignOrBadCiphertextIsDropped() {
        val first = SecurityManager(context)
        first.setPeerPublicKey("me", first.getMyPublicKey())
        val sealed = first.encryptMessage("me", "secret")!!
        assertEquals("secret", SecurityManager(context).decryptMessage(sealed))
        assertNull(first.decryptMessage("not a ciphertext"))
        File(context.filesDir, "my_keyset.bin").delete()
        val other = SecurityManager(context)
        assertNotEquals(first.getMyPublicKey(), other.getMyPublicKey())
        assertNull(other.decryptMessage(sealed))
    }

    @Test
    fun payloadsThatCannotBeDecryptedOrHaveNoKnownTypeChangeNothing() {
        val eve = Nearby.getConnectionsClient(context)
        val ignore = object : PayloadCallback() {
            override fun onPayloadReceived(endpointId: String, payload: Payload) {}
            override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
        }
        var app = ""
        eve.startAdvertising("Eve", "com.quamera.offlinemessenger.SERVICE_ID", object : ConnectionLifecycleCallback() {
            override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
                app = endpointId
                eve.acceptConnection(endpointId, ignore)
            }
            override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {}
            override fun onDisconnected(endpointId: String) {}
        }, AdvertisingOptions.Builder().build())
        launch()
        compose.onNodeWithText(str(R.string.online_count, 1)).assertExists()
        listOf("MSG:bm90IGEgY2lwaGVydGV4dA==", "SOS:", "XYZ:plain").forEach { eve.sendPayload(app, Payload.fromBytes(it.toByteArray())) }
        idle()
        compose.onNodeWithText("Eve").assertDoesNotExist()
        eve.stopAllEndpoints()
        eve.stopAdvertising()
    }
}
