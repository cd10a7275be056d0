/*
 * Runs the app from one activity. onCreate opens the preference file and builds the nearby and
 * online managers before composing, and ScaffoldContent then chooses between a name screen and the
 * main interface. Once a name is saved, it creates the feed, private chat lists, distances, typing
 * names, pin and open chat id. It then registers a receiver for private-message broadcasts, wires
 * nearby events into those collections and starts advertising and discovery. Every screen gets the
 * same instances, so appends from the receiver and wiring appear in the pager pages and private
 * chat without copying. startOnlinePolling merges server messages into a feed supplied by its
 * caller.
 */
package com.quamera.offlinemessenger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Holds the preferences and the two managers that composables reach through the activity
 * reference, and starts the services that use them.
 */
class MainActivity : ComponentActivity() {
    /**
     * Reading prefs before onCreate assigns it throws, since lateinit has no default.
     */
    lateinit var prefs: SharedPreferences
    lateinit var nearbyManager: NearbyManager
    lateinit var onlineManager: OnlineManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // prefs is assigned before setContent so every composable below, and the screens it is
        // passed to, read the same "user_prefs" file.
        prefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
        // Both managers take the activity as their context and are created once per activity
        // instance, before any composable can read them.
        nearbyManager = NearbyManager(this)
        onlineManager = OnlineManager(this)
        // setContent comes after both managers exist, since the composables reach them through the
        // activity.
        setContent {
            // Coroutines in this scope end when the composition is disposed.
            val scope = rememberCoroutineScope()
            val snackbarHostState = remember { SnackbarHostState() }
            MainActivityScaffold(snackbarHostState, this, scope).Content()
        }
    }

    /** Advertises under the saved name and looks for other devices. */
    fun startNearbyServices() {
        // The name is read from prefs at call time, so every start advertises the last saved name.
        // Advertising starts before discovery.
        nearbyManager.startAdvertising(prefs.getString("user_name", "") ?: "")
        nearbyManager.startDiscovery()
    }

    /**
     * Polls the server every POLL_INTERVAL_MS and puts new messages of other users at the top of
     * the feed.
     */
    fun startOnlinePolling(scope: CoroutineScope, messages: SnapshotStateList<Message>, peerId: String) {
        // The loop lives in the caller's scope, so cancelling that scope ends polling at the
        // isActive check or during delay.
        scope.launch {
            // null on the first request, and afterwards the newest createdAt seen so far.
            var since: String? = null
            while (isActive) {
                for (m in onlineManager.getMessages(since)) {
                    // createdAt values are compared as strings, so they must sort as text in time
                    // order. since tracks the largest one, including own and already known
                    // messages that are skipped next.
                    if (m.createdAt > (since ?: "")) since = m.createdAt
                    // Own messages and ids already in the feed are skipped, so overlapping polls
                    // do not duplicate entries.
                    if (m.userId == peerId || messages.any { it.id == m.id }) continue
                    // Each insert goes to index 0, so the feed stays newest first only when a
                    // batch arrives oldest first: batch [a, b] gives feed [b, a, ...].
                    messages.add(0, Message(
                        id = m.id, text = m.text, senderName = m.userName, isFromMe = false,
                        imageData = (m.imageBase64 ?: m.fileData)?.let { Base64.getDecoder().decode(it) },
                        audioData = m.audioBase64?.let { Base64.getDecoder().decode(it) },
                        latitude = m.latitude, longitude = m.longitude, fileName = m.fileName,
                        isSOS = m.isSos, isPoll = m.isPoll
                    ))
                }
                // The wait follows each batch, so the first request goes out at once.
                delay(OnlineManager.POLL_INTERVAL_MS)
            }
        }
    }
}

/**
 * The action the private-message receiver filters on. Senders must use this exact string, with
 * "uuid" and "message" extras.
 */
const val ACTION_PRIVATE_MESSAGE = "com.quamera.offlinemessenger.ACTION_PRIVATE_MESSAGE"

@Composable
fun SnackbarHostContent(state: SnackbarHostState) {
    SnackbarHost(hostState = state)
}

/**
 * Chooses between the name screen and the main interface, and owns all session state of the
 * latter.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ScaffoldContent(activity: MainActivity, scope: CoroutineScope, snackbarHostState: SnackbarHostState, paddingValues: PaddingValues) {
    val prefs = activity.prefs
    Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
        // User name state
        val userName = remember { mutableStateOf<String?>(null) }
        // The avatar is kept as a Base64 string because SharedPreferences stores only
        // strings and string sets; it is decoded back to bytes wherever a screen needs
        // them.
        val userAvatarBase64 = remember { mutableStateOf<String?>(prefs.getString("user_avatar", null)) }
        // userName starts as null on every activity creation and is never read back
        // from prefs, so this name screen always shows first; the saved name only
        // prefills the field.
        if (userName.value == null) {
            // Show name input screen
            SetNameScreen(
                initialName = prefs.getString("user_name", "") ?: "",
                initialAvatar = userAvatarBase64.value?.let { Base64.getDecoder().decode(it) },
                onSave = { name, avatar ->
                    prefs.edit().putString("user_name", name).apply()
                    if (avatar != null) {
                        // State and prefs are updated together so the in-memory avatar
                        // and the stored one never disagree after a save.
                        userAvatarBase64.value = Base64.getEncoder().encodeToString(avatar)
                        prefs.edit().putString("user_avatar", userAvatarBase64.value).apply()
                    } else {
                        userAvatarBase64.value = null
                        // A null avatar removes the key rather than storing null, so
                        // the next launch reads null through the default of getString.
                        prefs.edit().remove("user_avatar").apply()
                    }
                    userName.value = name
                }
            )
        } else {
            // Decoded avatar bytes of the current user
            val avatarBytes = userAvatarBase64.value?.let { Base64.getDecoder().decode(it) }
            // User categories state (restore from SharedPreferences)
            val userCategoriesState = remember {
                // SharedPreferences forbids mutating the set it returns; this set is
                // only replaced with a new one in onCategoriesChanged, never changed
                // in place.
                mutableStateOf(prefs.getStringSet("user_categories", setOf()) ?: setOf())
            }
            // These lists and maps live in remember, not rememberSaveable, so they are
            // cleared on a configuration change or activity recreation.
            val connectedUsers = remember { mutableStateListOf<ConnectedUser>() }
            // The public feed, newest first, shared by the lounge page and the nearby wiring.
            val messages = remember { mutableStateListOf<Message>() }
            // Private conversations keyed by peer id. Each list is made on first use with
            // getOrPut.
            val privateMessages = remember { mutableStateMapOf<String, SnapshotStateList<Message>>() }
            // Display strings keyed by user id, read by the network map.
            val userDistances = remember { mutableStateMapOf<String, String>() }
            // Its values are the names the lounge lists as typing.
            val otherUsersTyping = remember { mutableStateMapOf<String, String>() }
            // The pinned id or text, paired with the pinner's name or id. null means no pin.
            val pinnedMessageState = remember { mutableStateOf<Pair<String, String>?>(null) }
            // Id of the open private chat; null shows the pager.
            val activePrivateChatUserId = remember { mutableStateOf<String?>(null) }
            // PagerPageCount must match the pages of MainPager and the indicator below.
            val pagerState = rememberPagerState(pageCount = PagerPageCount)

            // Receive private chat messages from other categories
            LaunchedEffect(Unit) {
                Log.d("MainActivity.onCreate", "LaunchedEffect starting for cross-category private chat receiving")

                // Called from onReceive, which runs on the main thread for a receiver registered
                // without a handler, so snapshot state can be changed directly here.
                fun handlePrivateMessage(senderUUID: String, message: String) {
                    Log.d("MainActivity.handlePrivateMessage", "Private DM Received UUID: $senderUUID message: $message")
                    // Senders not in connectedUsers are still accepted and shown under
                    // the name "Unknown".
                    val currentUser = connectedUsers.firstOrNull { it.id == senderUUID }
                    val senderName = currentUser?.name ?: "Unknown"

                    // Check if it's a pin/unpin command
                    when {
                        // This is a prefix match, so any text starting with "/pin" is
                        // taken as a pin, e.g. "/pin hello" pins "hello". "/unpin"
                        // does not start with "/pin", so it falls through to the next
                        // check.
                        message.startsWith("/pin") -> {
                            // Everything after the prefix is kept and trimmed, so "/pin  hello "
                            // pins "hello" and a bare "/pin" pins an empty text.
                            val pinnedMessage = message.substringAfter("/pin").trim()
                            // The pin records the sender's id as its owner, unlike
                            // local pins, which use "You".
                            pinnedMessageState.value = Pair(pinnedMessage, senderUUID)
                            // getOrPut creates the sender's list on first contact, so
                            // the open chat screen and this handler append to the same
                            // list.
                            privateMessages.getOrPut(senderUUID) { mutableStateListOf() }
                                .add(Message(text = "You pinned a message from $senderName in private chat.", senderName = senderName, isFromMe = false))
                            // showSnackbar suspends until the snackbar is dismissed, so it runs in
                            // its own coroutine and the handler returns at once.
                            scope.launch {
                                snackbarHostState.showSnackbar("Private message pinned by $senderName.", "Ok")
                            }
                        }
                        // Only the exact text "/unpin" clears the pin; "/unpin " with
                        // a trailing space is shown as an ordinary message.
                        message == "/unpin" -> {
                            // The pin is cleared no matter who set it.
                            pinnedMessageState.value = null
                            privateMessages.getOrPut(senderUUID) { mutableStateListOf() }
                                .add(Message(text = "You unpinned the message from $senderName in private chat.", senderName = senderName, isFromMe = false))
                            scope.launch {
                                snackbarHostState.showSnackbar("Message unpinned by $senderName.", "Ok")
                            }
                        }
                        else -> {
                            // Any other text is stored as an ordinary incoming message in the
                            // sender's list.
                            privateMessages.getOrPut(senderUUID) { mutableStateListOf() }.add(Message(text = message, senderName = senderName, isFromMe = false))
                            scope.launch {
                                snackbarHostState.showSnackbar("New private message from $senderName!", "Ok")
                            }
                        }
                    }
                }
                // A new receiver is made for each run of the effect, and the same object is
                // unregistered in finally.
                val crossCategoryPrivateUUIDReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        if (intent?.action == ACTION_PRIVATE_MESSAGE) {
                            Log.d("MainActivity.onCreate", "Private DMs for other categories received")
                            // Missing extras become empty strings, so a message
                            // without a uuid is still stored, under the key "".
                            val uuid = intent.getStringExtra("uuid") ?: ""
                            val message = intent.getStringExtra("message") ?: ""

                            handlePrivateMessage(uuid, message)
                        }
                    }
                }
                // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this
                // app's own package.
                ContextCompat.registerReceiver(
                    activity,
                    crossCategoryPrivateUUIDReceiver,
                    IntentFilter(ACTION_PRIVATE_MESSAGE),
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )

                try {
                    // Suspending here keeps the effect alive, so the finally block
                    // runs only when it leaves composition or the activity is
                    // destroyed; without it the receiver would be unregistered at once
                    // or leak.
                    kotlinx.coroutines.awaitCancellation() // Suspend until cancelled
                } finally {
                    // Unregistering in finally pairs with the registration above; a
                    // second registration from a re-entered effect is then balanced
                    // too.
                    activity.unregisterReceiver(crossCategoryPrivateUUIDReceiver)
                }
            }

            // Keyed on the avatar, so peers met after a profile change get the new one.
            LaunchedEffect(userAvatarBase64.value) {
                // NearbyWiringCoroutine gets the shared collections and the avatar bytes of this
                // composition. startNearbyServices runs only after its invocation returns.
                NearbyWiringCoroutine(
                    activity, userDistances, userName, connectedUsers, avatarBytes, userCategoriesState,
                    privateMessages, messages, otherUsersTyping, pinnedMessageState, scope, snackbarHostState
                )()
                // Runs again on each effect restart, so the services start again after every
                // avatar change.
                activity.startNearbyServices()
            }

            // An open private chat replaces the whole pager and indicator until onBack
            // clears the id.
            if (activePrivateChatUserId.value != null) {
                // The id is matched against connectedUsers, so a chat opens only for a peer who is
                // still connected.
                val user = connectedUsers.find { it.id == activePrivateChatUserId.value }
                if (user != null) {
                    // Getting the list here, not building a new one, keeps the screen
                    // bound to the list that incoming broadcasts append to.
                    val messages = privateMessages.getOrPut(user.id) { mutableStateListOf() }
                    // The send handler gets privateMessages and avatarBytes, while the screen
                    // reads the same list that incoming messages append to.
                    PrivateChatScreen(
                        user = user,
                        messages = messages,
                        onSend = PrivateSendHandler(activity, user, privateMessages, avatarBytes),
                        onBack = ClosePrivateChatAction(activePrivateChatUserId)
                    )
                } else {
                    // If the user has left connectedUsers, resetting the id recomposes
                    // back to the pager instead of showing an empty chat.
                    activePrivateChatUserId.value = null // fallback if user not found
                }
            } else {
                Column(modifier = Modifier.fillMaxSize()) {
                    // Only the pager takes the remaining height, and the 40 dp dot row below it
                    // keeps its fixed height.
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.weight(1f)
                    ) { page ->
                        MainPager(
                            activity, avatarBytes, userCategoriesState, connectedUsers, messages, userDistances,
                            otherUsersTyping, userName, pinnedMessageState, userAvatarBase64, scope, snackbarHostState,
                            activePrivateChatUserId
                        ).Page(this, page)
                    }
                    // Pager indicator (dots)
                    Row(
                        modifier = Modifier
                            .height(40.dp)
                            .fillMaxWidth()
                            .background(Color.White), // Ensure visible background
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The dot count must equal the pager's page count; the active
                        // dot follows pagerState.currentPage.
                        repeat(PagerPageCount()) { index ->
                            val color = if (pagerState.currentPage == index) Color(0xFF00BFA5) else Color.LightGray
                            // Each dot is 10 dp inside 4 dp of padding, clipped to a circle.
                            Box(
                                modifier = Modifier
                                    .padding(4.dp)
                                    .clip(CircleShape)
                                    .background(color)
                                    .size(10.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}
