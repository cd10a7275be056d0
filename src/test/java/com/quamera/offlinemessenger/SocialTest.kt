/*
 * Exercises interest categories, category matches that open a private chat, one-to-one messages,
 * pins sent through an in-app broadcast, profile saves and the network map. Peers made with peer()
 * show up as nearby devices. Their log and inbox record what the app sent them, and their nearby
 * client sends messages back. openChatWith is the shared way into a private chat, and it expects
 * no matches until Bob broadcasts a category that Alice picked.
 */
package com.quamera.offlinemessenger

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SocialTest : AppTest() {
    private val prefs get() = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)

    /** Shares a category with Bob on the categories page and opens his private chat. */
    private fun openChatWith(bob: Peer) {
        // Swiping left on the root brings up the categories page.
        compose.onRoot().performTouchInput { swipeLeft() }
        idle()
        compose.onNodeWithText(str(R.string.no_matches_yet)).assertExists()
        clickText("Music")
        // Alice has picked Music and Bob shares Music and Art, so their overlap, Music, is listed
        // as a match with Bob's name to tap.
        bob.nearby.broadcastCategories(setOf("Music", "Art"))
        idle()
        compose.onNodeWithText(str(R.string.matches_label, "Music")).assertExists()
        clickText("Bob")
    }

    @Test
    fun categoryToggleIsSavedSentAndMatchesOpenAPrivateChat() {
        val bob = peer("Bob")
        launch()
        openChatWith(bob)
        // Only Music is saved, since it is the one category tapped.
        assertEquals(setOf("Music"), prefs.getStringSet("user_categories", null))
        assertTrue("categories:Music" in bob.log)
        compose.onNodeWithText(str(R.string.message_hint)).assertExists()
    }

    @Test
    fun privateChatSendsToThatPeerOnlyReceivesAndGoesBack() {
        val bob = peer("Bob")
        val carol = peer("Carol")
        launch()
        openChatWith(bob)
        compose.onNode(hasSetTextAction()).performTextReplacement("Just us")
        click(R.string.message_hint)
        assertEquals("private:Just us", bob.log.last())
        // Carol is nearby as well but must get no private send.
        assertTrue(carol.log.none { it.startsWith("private") })
        // found maps device names to endpoint ids, so Bob replies straight to Alice.
        bob.nearby.sendPrivateMessage(bob.found.getValue("Alice"), "p1", "Psst")
        idle()
        compose.onNodeWithText("Bob: Psst").assertExists()
        compose.onNodeWithText("${str(R.string.me_label)}: Just us").assertExists()
        click(R.string.close)
        compose.onNodeWithText(str(R.string.my_interests)).assertExists()
    }

    @Test
    fun inAppBroadcastAddsMessagesAndPinsAndUnpinsExactly() {
        val bob = peer("Bob")
        val spy = peer("Spy")
        launch()
        // Spy's found map yields Bob's endpoint id, which the broadcast carries as its uuid.
        val bobId = spy.found.getValue("Bob")
        // Each broadcast answers with a snackbar that waits for its Ok.
        fun send(text: String, snackbar: String) {
            context.sendBroadcast(Intent(ACTION_PRIVATE_MESSAGE).setPackage(context.packageName).putExtra("uuid", bobId).putExtra("message", text))
            idle()
            compose.onNodeWithText(snackbar).assertExists()
            clickText("Ok")
        }
        send("/pin Bring water", "Private message pinned by Bob.")
        compose.onNodeWithText("Bring water").assertExists()
        // The pin line names the pinner by that uuid, not by Bob's name.
        compose.onNodeWithText(str(R.string.pinned_by, bobId)).assertExists()
        // "/unpin " with a trailing space is no command: it arrives as a plain private message and
        // the pin stays.
        send("/unpin ", "New private message from Bob!")
        compose.onNodeWithText("Bring water").assertExists()
        send("/unpin", "Message unpinned by Bob.")
        compose.onNodeWithText("Bring water").assertDoesNotExist()
        send("Hello there", "New private message from Bob!")
        // The plain broadcast message also appears later in Bob's private chat.
        openChatWith(bob)
        compose.onNodeWithText("Bob: Hello there").assertExists()
    }

    @Test
    fun profileSaveStoresTellsPeersAndRestartsUnderTheNewName() {
        val bob = peer("Bob")
        launch()
        clickText(str(R.string.profile))
        compose.onNode(hasSetTextAction() and hasText("Alice")).performTextReplacement("Alicia")
        clickText(str(R.string.tap_set_avatar))
        pickFile("me.png", png())
        awaitAvatar()
        clickText("Tech")
        clickText(str(R.string.save))
        assertEquals("Alicia", prefs.getString("user_name", null))
        assertNotNull(prefs.getString("user_avatar", null))
        assertEquals(setOf("Tech"), prefs.getStringSet("user_categories", null))
        // Saving must reach peers three ways: an Avatar Updated message, the new categories, and a
        // reconnect under the new name.
        assertTrue(bob.inbox.any { it.text == "Avatar Updated" })
        assertTrue("categories:Tech" in bob.log)
        assertTrue(bob.log.toString(), "Alicia" in bob.found)
        // The latest connected entry must carry the new name, so the device really reconnected
        // after the rename.
        assertEquals("connected:Alicia", bob.log.last { it.startsWith("connected") })
    }

    @Test
    fun networkMapListsPeersWithDistanceOrSaysNoNodes() {
        launch()
        clickText(str(R.string.network_map))
        // With no peers yet, the map says no nodes are connected.
        compose.onNodeWithText(str(R.string.no_nodes_connected)).assertExists()
        clickText(str(R.string.close))
        compose.onNodeWithText(str(R.string.network_map_title)).assertDoesNotExist()
        // A peer added after launch must be on the map once it is reopened.
        peer("Bob")
        clickText(str(R.string.network_map))
        compose.onNodeWithText("Bob").assertExists()
        compose.onNodeWithText(str(R.string.distance_near)).assertExists()
    }
}
