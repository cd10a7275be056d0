package com.quamera.offlinemessenger

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.Base64
import kotlinx.coroutines.CoroutineScope

/**
 * Registers the current user with the online layer and polls online
 * messages when the online manager is active.
 *
 * Usage inside a `LaunchedEffect` block:
 * ```
 * OnlineRegistrationCoroutine(activity, ...)(scope)
 * ```
 *
 * @param activity        The [MainActivity] used to access the online manager.
 * @param myAvatar        The local user's avatar bytes for registration.
 * @param selectedCategories The user's chosen category labels.
 * @param messages        Shared conversation state that polled messages update.
 * @param userName        The local user's display name.
 */
class OnlineRegistrationCoroutine(
    private val activity: MainActivity,
    private val myAvatar: ByteArray?,
    private val selectedCategories: MutableState<Set<String>>,
    private val messages: SnapshotStateList<Message>,
    private val userName: MutableState<String?>,
) {
    /**
     * Registers the user online and starts polling when online mode is ready.
     *
     * @param scope The coroutine scope used for online message polling.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // Returning here comes before any `!!`, so offline mode never requires a user name.
        if (!activity.onlineManager.isOnline()) return
        // Throws NullPointerException when no name is set; the name serves as peer ID, display
        // name and polling ID.
        val name = userName.value!!
        // A null avatar is sent as null; bytes 0x01 0x02 0x03 would encode to "AQID".
        val avatarBase64 = myAvatar?.let { Base64.getEncoder().encodeToString(it) }
        // For example {"music", "sports"} becomes "music,sports", in the set's iteration order.
        val categoriesCsv = selectedCategories.value.joinToString(",")
        activity.onlineManager.registerUser(name, name, avatarBase64, categoriesCsv)
        // Polling starts only after registerUser returns normally.
        activity.startOnlinePolling(scope, messages, name)
    }
}
