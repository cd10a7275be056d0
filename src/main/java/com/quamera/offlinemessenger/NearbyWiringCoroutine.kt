package com.quamera.offlinemessenger

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

/**
 * Registers connection callbacks and handlers for incoming nearby mesh traffic.
 *
 * Wires all nearby-mesh callbacks: user discovery, connection
 * establishment and key exchange, connection drops, category syncs, private
 * and group messages, acknowledgments, typing indicators, pinned messages, and
 * connection failures.
 *
 * Usage inside a `LaunchedEffect` block:
 * ```
 * NearbyWiringCoroutine(activity, ...)()
 * ```
 */
class NearbyWiringCoroutine(
    private val activity: MainActivity,
    private val userDistances: SnapshotStateMap<String, String>,
    private val userName: MutableState<String?>,
    private val connectedUsers: SnapshotStateList<ConnectedUser>,
    private val myAvatar: ByteArray?,
    private val selectedCategories: MutableState<Set<String>>,
    private val privateMessages: SnapshotStateMap<String, SnapshotStateList<Message>>,
    private val messages: SnapshotStateList<Message>,
    private val typingUsers: SnapshotStateMap<String, String>,
    private val pinnedMessage: MutableState<Pair<String, String>?>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) {
    /** Attaches all nearby-mesh callback handlers. */
    suspend operator fun invoke() {
        // Discovery writes into userDistances; the drop handler gets the same map, so both work on
        // one set of distance entries.
        activity.nearbyManager.onUserDiscovered = UserDiscoveredHandler(userDistances, activity, userName)
        // The same connectedUsers list goes to the establish, drop, categories, private-message
        // and group-message handlers, so they all read and change one shared roster.
        activity.nearbyManager.onConnectionEstablished = AddConnectedUserHandler(connectedUsers)
        // The category MutableState is passed, not its current set, so the handler can read
        // whatever selection is current when it runs.
        activity.nearbyManager.onKeyExchanged = AvatarAndCategoriesSender(myAvatar, activity, selectedCategories)
        activity.nearbyManager.onConnectionDropped = RemoveConnectedUserHandler(connectedUsers, userDistances)
        activity.nearbyManager.onCategoriesReceived = UpdateUserCategoriesHandler(connectedUsers)
        activity.nearbyManager.onPrivateMessageReceived = PrivateMessageHandler(privateMessages, connectedUsers)
        activity.nearbyManager.onMessageReceived = IncomingMessageHandler(messages, connectedUsers, activity)
        activity.nearbyManager.onMessageAck = MessageReadHandler(messages)
        activity.nearbyManager.onTypingIndicator = TypingStatusHandler(typingUsers)
        activity.nearbyManager.onPinnedMessage = PinnedMessageHandler(pinnedMessage)
        // Failures are not recorded in shared state; they are reported only through the snackbar
        // host on scope.
        activity.nearbyManager.onConnectionFailed = MainActivitySnackbarHandler(scope, snackbarHostState)
    }
}
