/*
 * Renders one pager page from shared Compose state. Page 0 shows the lounge screen and starts
 * online registration, and page 1 shows the categories screen. The caller passes in every state
 * holder, so both screens and their handlers read and write the same lists, maps and values. Any
 * other page index renders nothing.
 */
package com.quamera.offlinemessenger

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

internal class MainPager(
    private val activity: MainActivity,
    private val myAvatar: ByteArray?,
    private val selectedCategories: MutableState<Set<String>>,
    private val connectedUsers: SnapshotStateList<ConnectedUser>,
    private val messages: SnapshotStateList<Message>,
    private val userDistances: SnapshotStateMap<String, String>,
    private val typingUsers: SnapshotStateMap<String, String>,
    private val userName: MutableState<String?>,
    private val pinnedMessage: MutableState<Pair<String, String>?>,
    private val userAvatarBase64: MutableState<String?>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val activePrivateChatUserId: MutableState<String?>
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun Page(pageScope: PagerScope, page: Int) {
        when (page) {
            0 -> {
                // Keyed on the user name, so the registration coroutine is cancelled and restarted
                // whenever the name changes.
                LaunchedEffect(userName.value) {
                    OnlineRegistrationCoroutine(activity, myAvatar, selectedCategories, messages, userName)(this)
                }
                // Requires userName to be set, because its value is unwrapped with !! and throws
                // when null. The pin setter is remembered across recompositions, while the profile
                // and snackbar handlers are rebuilt on each one.
                LoungeScreen(
                    activity.nearbyManager,
                    activity.onlineManager,
                    userName.value!!,
                    myAvatar,
                    selectedCategories.value,
                    connectedUsers,
                    messages,
                    userDistances,
                    typingUsers,
                    pinnedMessage.value,
                    remember { PinnedMessageSetter(pinnedMessage) },
                    ProfileSaveHandler(activity, selectedCategories, userName, userAvatarBase64),
                    SnackbarMessageHandler(scope, snackbarHostState)
                )
            }

            // Toggling here changes the same selection the lounge reads, and picking a user sets
            // the active private chat id.
            1 -> CategoriesScreen(
                selectedCategories.value,
                CategoryToggle(selectedCategories, activity),
                connectedUsers,
                remember { ConnectedUserSelect(activePrivateChatUserId) }
            )
        }
    }
}
