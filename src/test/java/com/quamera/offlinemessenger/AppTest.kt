package com.quamera.offlinemessenger

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** What a peer device's NearbyManager handed to onMessageReceived. */
data class Received(
    val text: String, val image: ByteArray?, val lat: Double?, val lng: Double?, val fileName: String?,
    val emoji: String?, val sos: Boolean, val msgId: String?, val audio: ByteArray?, val poll: List<String>?, val vote: Int?
)

/** A second device on the Nearby stand-in's medium, as the app sees another phone. */
class Peer(context: Context, name: String) {
    val nearby = NearbyManager(context)
    val inbox = mutableListOf<Received>()
    val log = mutableListOf<String>()
    val found = mutableMapOf<String, String>()

    init {
        nearby.onUserDiscovered = { id, name -> found[name] = id }
        nearby.onMessageReceived = { _, _, text, image, lat, lng, file, emoji, sos, msgId, audio, poll, vote ->
            inbox += Received(text, image, lat, lng, file, emoji, sos, msgId, audio, poll, vote)
        }
        nearby.onConnectionEstablished = { _, from -> log += "connected:$from" }
        nearby.onCategoriesReceived = { _, cats -> log += "categories:${cats.sorted().joinToString(",")}" }
        nearby.onTypingIndicator = { _, from, typing -> log += "typing:$from:$typing" }
        nearby.onPinnedMessage = { id, by -> log += "pin:$id:$by" }
        nearby.onPrivateMessageReceived = { _, _, text -> log += "private:$text" }
        nearby.startAdvertising(name)
        nearby.startDiscovery()
    }
}

/** The PHP stand-in of the server (stubs/server) on a free loopback port, where OnlineManager is pointed. */
class StubServer {
    private val port = ServerSocket(0).use { it.localPort }
    private val db = File.createTempFile("online", ".sqlite").apply { delete() }
    private var process: Process? = null

    fun start(await: (() -> Boolean) -> Unit) {
        process = ProcessBuilder("php", "-S", "127.0.0.1:$port", "-t", "stubs/server")
            .apply { environment()["ONLINE_DB"] = db.path }.redirectErrorStream(true).redirectOutput(File("target/php-server.log")).start()
        System.setProperty("offlinemessenger.baseUrl", "http://127.0.0.1:$port/")
        await { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
    }

    fun stop() {
        process?.apply { destroy(); waitFor() }
        db.delete()
    }
}

/** Lets Robolectric's network report internet, so that OnlineManager.isOnline() holds. */
fun networkHasInternet(context: Context) {
    val manager = context.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, caps)
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val context: Context = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val peers = mutableListOf<Peer>()

    val activity: MainActivity
        get() {
            var found: MainActivity? = null
            scenario!!.onActivity { found = it }
            return found!!
        }

    fun str(id: Int, vararg args: Any): String = context.getString(id, *args)

    /** Starts the app; with a name, enters it on the name screen to reach the lounge. */
    fun launch(name: String? = "Alice") {
        closeApp()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        if (name != null) {
            compose.onNode(hasSetTextAction()).performTextReplacement(name)
            compose.onNodeWithText(str(R.string.get_started)).performClick()
            idle()
        }
    }

    fun peer(name: String) = Peer(context, name).also { peers += it; idle() }

    fun idle() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
        }
    }

    /** A real PNG: the app's own icon. */
    fun png(): ByteArray = context.resources.openRawResource(R.drawable.app_logo).use { it.readBytes() }

    /** Waits for work that the app hands to Dispatchers.IO and back to the main thread. */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(20)
            idle()
        }
    }

    /** Waits until a picked avatar shows (as an image, no longer as the label's text). */
    fun awaitAvatar() = await {
        compose.onAllNodesWithContentDescription(str(R.string.tap_set_avatar)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Checks that a snackbar shows this text, then lets it time out so the next one can show. */
    fun assertSnackbar(text: String) {
        compose.onNodeWithText(text).assertExists()
        compose.mainClock.advanceTimeBy(10_000)
        idle()
    }

    fun click(description: Int) {
        compose.onNodeWithContentDescription(str(description)).performClick()
        idle()
    }

    fun clickText(text: String) {
        compose.onNodeWithText(text).performClick()
        idle()
    }

    fun typeMessage(text: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        idle()
    }

    /** Answers the picker that the app started last with a file holding these bytes. */
    fun pickFile(name: String, bytes: ByteArray) {
        val file = File(context.cacheDir, name).apply { writeBytes(bytes) }
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    private fun closeApp() {
        scenario?.let { s -> s.onActivity { it.nearbyManager.stopAll() }; s.close() }
    }

    @After
    fun closeDevices() {
        peers.forEach { it.nearby.stopAll() }
        closeApp()
        idle()
    }
}
