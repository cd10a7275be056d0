package com.quamera.offlinemessenger

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreLoopTest : AppTest() {
    private val prefs get() = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)

    @Test
    fun nameScreenPrefillsRefusesBlankAndOpensTheLounge() {
        prefs.edit().putString("user_name", "Saved").apply()
        launch(name = null)
        compose.onNode(hasSetTextAction()).assertTextContains("Saved")
        compose.onNode(hasSetTextAction()).performTextReplacement("   ")
        compose.onNodeWithText(str(R.string.get_started)).assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("Alice")
        compose.onNodeWithText(str(R.string.tap_set_avatar)).performClick()
        pickFile("face.png", png())
        awaitAvatar()
        compose.onNodeWithText(str(R.string.get_started)).performClick()
        idle()
        compose.onNodeWithText(str(R.string.app_title)).assertExists()
        assertEquals("Alice", prefs.getString("user_name", null))
        assertNotNull(prefs.getString("user_avatar", null))
    }

    @Test
    fun peerIsFoundConnectedToldOurCategoriesAndLeaves() {
        prefs.edit().putStringSet("user_categories", setOf("Music")).putString("user_avatar", "AQID").apply()
        val bob = peer("Bob")
        launch()
        compose.onNodeWithText(str(R.string.online_count, 1)).assertExists()
        assertTrue(bob.log.toString(), "categories:Music" in bob.log)
        assertArrayEquals(byteArrayOf(1, 2, 3), bob.inbox.single { it.text == "Avatar Updated" }.audio)
        bob.nearby.stopAll()
        idle()
        compose.onNodeWithText(str(R.string.online_count, 0)).assertExists()
    }

    @Test
    fun connectionFailureShowsItsReasonExceptLocal() {
        launch()
        activity.nearbyManager.startAdvertising("Alice")
        idle()
        compose.onNodeWithText("Discovery active").assertDoesNotExist()
        activity.nearbyManager.requestConnection("Alice", "NONE")
        idle()
        compose.onNodeWithText("Please Wait ... Scanning For Users").assertExists()
    }

    @Test
    fun textGoesOutEncryptedComesInAndIsMarkedRead() {
        val bob = peer("Bob")
        launch()
        typeMessage("   ")
        click(R.string.message_hint)
        assertTrue(bob.inbox.isEmpty())
        typeMessage("Hello Bob")
        click(R.string.message_hint)
        assertEquals("Hello Bob", bob.inbox.single().text)
        compose.onNodeWithText("✓").assertExists()
        bob.nearby.broadcastAck(bob.inbox.single().msgId!!)
        bob.nearby.broadcastMessage("m1", "Hi Alice")
        idle()
        compose.onNodeWithText("✓✓").assertExists()
        compose.onNodeWithText("Hi Alice").assertExists()
        compose.onNodeWithText("Bob").assertExists()
    }
}
