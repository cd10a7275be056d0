/*
 * Checks the online side of the app against a StubServer that is started before each test and
 * stopped after it. The tests cover four things: only a session with internet registers its user
 * and categories, every kind of lounge send gets a copy on the server, polling shows other users'
 * messages once and skips our own, and OnlineManager's calls give false or empty once the server
 * is gone. The server is always read back through a fresh OnlineManager on the test context.
 */
package com.quamera.offlinemessenger

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OnlineTest : AppTest() {
    private val server = StubServer()
    /**
     * A getter, so each use builds a new OnlineManager on the test context.
     */
    private val online get() = OnlineManager(context)

    @Before
    fun startServer() = server.start(::await)

    @After
    fun stopServer() = server.stop()

    private fun serverMessages() = runBlocking { online.getMessages() }

    @Test
    fun onlineSessionRegistersOfflineDoesNot() {
        launch("Offline Olga")
        // Launching before networkHasInternet is called must register nobody.
        assertTrue(runBlocking { online.getUsers() }.isEmpty())
        networkHasInternet(context)
        // Written to prefs before the second launch, so that this registration sends these
        // categories.
        context.getSharedPreferences("user_prefs", 0).edit().putStringSet("user_categories", setOf("Music", "Art")).apply()
        launch("Alice")
        // Registration is not immediate, so the server is polled until a user appears.
        await { runBlocking { online.getUsers() }.isNotEmpty() }
        val user = runBlocking { online.getUsers() }.single()
        assertEquals("Alice", user.name)
        assertEquals(setOf("Music", "Art"), user.categories.toSet())
    }

    @Test
    fun everySendHasItsOnlineCopy() {
        networkHasInternet(context)
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        shadowOf(context.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 1.5; longitude = 2.5; time = 1 })
        launch()
        typeMessage("Typed")
        click(R.string.message_hint)
        compose.onNodeWithText(str(R.string.sos_btn)).performClick()
        click(R.string.share_location)
        click(R.string.voice_note_btn)
        // Written between start and stop as the recording; its single byte 5 comes back
        // Base64-encoded as "BQ==".
        File(context.cacheDir, "rec.m4a").writeBytes(byteArrayOf(5))
        click(R.string.voice_note_btn)
        click(R.string.send_photo)
        pickFile("p.png", png())
        click(R.string.send_document)
        pickFile("d.txt", "doc".toByteArray())
        // The picked files are read off the main thread: their messages are in before the poll's dialog opens.
        await { serverMessages().size == 6 }
        click(R.string.create_poll)
        listOf(R.string.question_label to "Q?", R.string.option_1 to "A", R.string.option_2 to "B").forEach { (label, text) ->
            compose.onNode(hasSetTextAction() and hasText(str(label))).performTextReplacement(text)
        }
        compose.onNodeWithText(str(R.string.post_poll)).performClick()
        await { serverMessages().size == 7 }
        // Each send is picked out by its text; the photo goes with empty text, so it is found
        // under "".
        val byText = serverMessages().associateBy { it.text }
        assertEquals("Alice", byText.getValue("Typed").userName)
        assertEquals(null, byText.getValue("Typed").imageBase64)
        assertTrue(byText.getValue("I NEED HELP!").isSos)
        assertEquals(2.5, byText.getValue(str(R.string.location_shared)).longitude!!, 0.0)
        assertEquals("BQ==", byText.getValue("Voice Note").audioBase64)
        assertTrue(byText.getValue("").imageBase64!!.isNotEmpty())
        // "ZG9j" is "doc" in Base64.
        assertEquals("ZG9j", byText.getValue(str(R.string.shared_document, "d.txt")).fileData)
        assertTrue(byText.getValue("Q?").isPoll)
        // On a device the scope runs what is launched after the click handler has cleared the fields.
        val (question, option1, option2) = listOf("Q2?", "C", "D").map { mutableStateOf(it) }
        // Invoked outside the UI with fresh states and the Main dispatcher, so the send it
        // launches runs after this call returns; the server must still receive Q2? as a poll.
        SendPollAction(null, activity.nearbyManager, CoroutineScope(Dispatchers.Main), mutableStateListOf(), question, option1, option2,
            activity.onlineManager, "Alice", mutableStateOf(true))()
        await { serverMessages().size == 8 }
        assertTrue(serverMessages().single { it.text == "Q2?" }.isPoll)
    }

    @Test
    fun pollingAddsOtherUsersMessagesOnceAndNotOurOwn() {
        networkHasInternet(context)
        runBlocking {
            online.sendMessage("w1", "bob-web", "Bob", "From the web")
            online.sendMessage("w2", "Alice", "Alice", "Sent from another phone of mine")
        }
        launch()
        await { compose.onAllNodesWithText("From the web").fetchSemanticsNodes().isNotEmpty() }
        // Both the Compose clock and the wall clock move on by two poll intervals, so polling gets
        // time to run again whichever clock drives it.
        compose.mainClock.advanceTimeBy(OnlineManager.POLL_INTERVAL_MS * 2)
        Thread.sleep(OnlineManager.POLL_INTERVAL_MS * 2)
        idle()
        // Exactly one node, because later polls must not add the same message again.
        assertEquals(1, compose.onAllNodesWithText("From the web").fetchSemanticsNodes().size)
        // w2 carries the launched user's own name, so it counts as ours and is not shown.
        compose.onNodeWithText("Sent from another phone of mine").assertDoesNotExist()
    }

    @Test
    fun usersAndPrivateMessagesComeBackAndFailuresAreFalseOrEmpty() = runBlocking {
        assertTrue(online.registerUser("u1", "Una", null, "Tech"))
        // A blank name with no categories must give false and store no user, as the single Una on
        // the next line shows.
        assertFalse(online.registerUser("u2", "", null, ""))
        assertEquals(listOf("Una"), online.getUsers().map { it.name })
        assertEquals(null, online.getUsers().single().avatar)
        assertTrue(online.sendPrivateMessage("p1", "u1", "u2", "Hi Dan"))
        // This one is from u3, so it is left out of the u2 and u1 conversation read below.
        online.sendPrivateMessage("p2", "u3", "u2", "Not for Una")
        assertEquals(listOf("u1" to "Hi Dan"), online.getPrivateMessages("u2", "u1"))
        // With the server gone, every call must come back false or empty rather than throw.
        server.stop()
        assertFalse(online.sendPrivateMessage("p3", "u1", "u2", "Lost"))
        assertTrue(online.getUsers().isEmpty())
        assertTrue(online.getPrivateMessages("u2", "u1").isEmpty())
    }
}
