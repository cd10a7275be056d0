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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.util.Base64
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Reading prefs before onCreate assigns it throws, since lateinit has no default.
     */
    lateinit var prefs: SharedPreferences

    @OptIn(ExperimentalFoundationApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // prefs is assigned before setContent so every composable below, and the screens it is
        // passed to, read the same "user_prefs" file.
        prefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
        setContent {
            val scope = rememberCoroutineScope()
            val snackbarHostState = remember { SnackbarHostState() }
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
            ) { _ ->
                Box(modifier = Modifier.fillMaxSize()) {
                    // User name state
                    var userName by remember { mutableStateOf<String?>(null) }
                    // The avatar is kept as a Base64 string because SharedPreferences stores only
                    // strings and string sets; it is decoded back to bytes wherever a screen needs
                    // them.
                    var userAvatarBase64 by remember { mutableStateOf<String?>(prefs.getString("user_avatar", null)) }
                    // userName starts as null on every activity creation and is never read back
                    // from prefs, so this name screen always shows first; the saved name only
                    // prefills the field.
                    if (userName == null) {
                        // Show name input screen
                        SetNameScreen(
                            initialName = prefs.getString("user_name", "") ?: "",
                            initialAvatar = userAvatarBase64?.let { Base64.getDecoder().decode(it) },
                            onSave = { name, avatar ->
                                prefs.edit().putString("user_name", name).apply()
                                if (avatar != null) {
                                    // State and prefs are updated together so the in-memory avatar
                                    // and the stored one never disagree after a save.
                                    userAvatarBase64 = Base64.getEncoder().encodeToString(avatar)
                                    prefs.edit().putString("user_avatar", userAvatarBase64).apply()
                                } else {
                                    userAvatarBase64 = null
                                    // A null avatar removes the key rather than storing null, so
                                    // the next launch reads null through the default of getString.
                                    prefs.edit().remove("user_avatar").apply()
                                }
                                userName = name
                            }
                        )
                    } else {
                        // Decoded avatar bytes of the current user
                        val avatarBytes = userAvatarBase64?.let { Base64.getDecoder().decode(it) }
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
                        val publicMessages = remember { mutableStateListOf<String>() }
                        val privateMessages = remember { mutableStateMapOf<String, SnapshotStateList<String>>() }
                        val userDistances = remember { mutableStateMapOf<String, Double>() }
                        val otherUsersTyping = remember { mutableStateMapOf<String, Boolean>() }
                        val pinnedMessageState = remember { mutableStateOf<Pair<String, String>?>(null) }
                        val activePrivateChatUserId = remember { mutableStateOf<String?>(null) }
                        // The page count must match the two branches of the pager's when and the
                        // repeat(2) indicator below.
                        val pagerState = rememberPagerState(pageCount = { 2 })

                        // Receive private chat messages from other categories
                        LaunchedEffect(Unit) {
                            Log.d("MainActivity.onCreate", "LaunchedEffect starting for cross-category private chat receiving")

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
                                        val pinnedMessage = message.substringAfter("/pin").trim()
                                        // The pin records the sender's id as its owner, unlike
                                        // local pins, which use "You".
                                        pinnedMessageState.value = Pair(pinnedMessage, senderUUID)
                                        // getOrPut creates the sender's list on first contact, so
                                        // the open chat screen and this handler append to the same
                                        // list.
                                        privateMessages.getOrPut(senderUUID) { mutableStateListOf() }
                                            .add("You pinned a message from $senderName in private chat.")
                                        scope.launch {
                                            snackbarHostState.showSnackbar("Private message pinned by $senderName.", "Ok")
                                        }
                                    }
                                    // Only the exact text "/unpin" clears the pin; "/unpin " with
                                    // a trailing space is shown as an ordinary message.
                                    message == "/unpin" -> {
                                        pinnedMessageState.value = null
                                        privateMessages.getOrPut(senderUUID) { mutableStateListOf() }
                                            .add("You unpinned the message from $senderName in private chat.")
                                        scope.launch {
                                            snackbarHostState.showSnackbar("Message unpinned by $senderName.", "Ok")
                                        }
                                    }
                                    else -> {
                                        privateMessages.getOrPut(senderUUID) { mutableStateListOf() }.add("$senderName: $message")
                                        scope.launch {
                                            snackbarHostState.showSnackbar("New private message from $senderName!", "Ok")
                                        }
                                    }
                                }
                            }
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
                                this@MainActivity,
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
                                unregisterReceiver(crossCategoryPrivateUUIDReceiver)
                            }
                        }

                        // An open private chat replaces the whole pager and indicator until onBack
                        // clears the id.
                        if (activePrivateChatUserId.value != null) {
                            val user = connectedUsers.find { it.id == activePrivateChatUserId.value }
                            if (user != null) {
                                // Getting the list here, not building a new one, keeps the screen
                                // bound to the list that incoming broadcasts append to.
                                val messages = privateMessages.getOrPut(user.id) { mutableStateListOf() }
                                PrivateChatScreen(
                                    user = user,
                                    messages = messages,
                                    onSend = { text ->
                                        privateMessages.getOrPut(user.id) { mutableStateListOf() }.add("You: [private] $text")

                                        // Forward the message to peers through the server fragment
                                        val fragmentCrossPage = PingWsServerFragment.getInstance()
                                        if (fragmentCrossPage != null && fragmentCrossPage.isAdded) {
                                            (fragmentCrossPage as PingWsServerFragment).sendPrivateMessageToOthers(user.id, "[private] $text")
                                        } else {
                                            Log.e("MainActivity.onCreate", "sendPrivateMessageToOthers() -> Fragment is null")
                                        }
                                    },
                                    onBack = { activePrivateChatUserId.value = null }
                                )
                            } else {
                                // If the user has left connectedUsers, resetting the id recomposes
                                // back to the pager instead of showing an empty chat.
                                activePrivateChatUserId.value = null // fallback if user not found
                            }
                        } else {
                            Column(modifier = Modifier.fillMaxSize()) {
                                HorizontalPager(
                                    state = pagerState,
                                    modifier = Modifier.weight(1f)
                                ) { page ->
                                    when (page) {
                                        0 -> Box {
                                            Column(modifier = Modifier.fillMaxSize()) {
                                                // Category edits are saved, then announced to peers
                                                // through the server fragment and a BLE ping, so
                                                // other devices see the new categories without
                                                // waiting for the next cycle.
                                                CategorySelectionContent(
                                                    preferences = prefs,
                                                    userIdForDM = "aNonEmptyValue", // for nonNull.
                                                    userCategories = userCategoriesState.value,
                                                    onCategoriesChanged = { newCats ->
                                                        userCategoriesState.value = newCats
                                                        prefs.edit().putStringSet("user_categories", newCats).apply()
                                                        val fragment = PingWsServerFragment.getInstance()

                                                        if (fragment != null && fragment.isAdded) {
                                                            // The fragment is used only when it exists and is
                                                            // attached; otherwise only the BLE ping carries the
                                                            // change.
                                                            Log.d("FloatingChatService", "Calling sendUserPacketToOthers from onCategoriesChanged")
                                                            (fragment as PingWsServerFragment).sendUserPacketToOthers()
                                                        }

                                                        BLEService.pingNowPublic(this@MainActivity)
                                                    },
                                                    modifier = Modifier.fillMaxWidth()
                                                )
                                            }
                                        }
                                        1 -> Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                                            // Show all categories at the top
                                            Row(horizontalArrangement = Arrangement.Center) {
                                                // Chips follow the iteration order of the stored
                                                // set, which is also what firstOrNull below picks as
                                                // the chat category; with no categories the chat
                                                // falls back to Category.Social.
                                                userCategoriesState.value.forEach { category ->
                                                    val color = getCategoryColor(category)
                                                    Box(
                                                        modifier = Modifier
                                                            .padding(horizontal = 4.dp, vertical = 2.dp)
                                                            .clip(CircleShape)
                                                            .background(color)
                                                            .padding(horizontal = 8.dp, vertical = 4.dp)
                                                    ) {
                                                        Text(category, color = Color.White)
                                                    }
                                                }
                                            }
                                            // Public chat content with a default fallback category
                                            val firstCategory = userCategoriesState.value.firstOrNull() ?: Category.Social
                                            // userName!! inside this call cannot fail, because
                                            // this branch runs only after userName is set. The
                                            // current user id is read from prefs each time and may
                                            // be null before one is stored.
                                            PublicChatContent(
                                                selectedCategory = firstCategory,
                                                onCategoriesRequired = { /* Already handled above */ },
                                                connectedUsers = connectedUsers,
                                                publicMessages = publicMessages,
                                                publicMessageTimestamps = mutableStateListOf(),
                                                userDistances = userDistances,
                                                otherUsersTyping = otherUsersTyping,
                                                onTyping = {},
                                                onSendMessage = { text ->
                                                    scope.launch {
                                                        snackbarHostState.showSnackbar("Message sent: $text")
                                                    }
                                                },
                                                onUserClick = { user ->
                                                    activePrivateChatUserId.value = user.id
                                                },
                                                currentUserName = userName!!,
                                                pinnedMessage = pinnedMessageState.value,
                                                onPinMessage = { msg ->
                                                    pinnedMessageState.value = Pair(msg, "You")
                                                },
                                                onUnpinMessage = {
                                                    pinnedMessageState.value = null
                                                },
                                                userAvatarBase64 = userAvatarBase64,
                                                onUpdateOwnAvatar = { newAvatar ->
                                                    userAvatarBase64 = newAvatar
                                                    prefs.edit().putString("user_avatar", newAvatar).apply()
                                                },
                                                currentUserId = prefs.getString("user_uuid", null),
                                                preferences = prefs,
                                                userCategories = userCategoriesState.value
                                            )
                                        }
                                    }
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
                                    repeat(2) { index ->
                                        val color = if (pagerState.currentPage == index) Color(0xFF00BFA5) else Color.LightGray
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
        }
    }
}
