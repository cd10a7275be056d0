package com.quamera.offlinemessenger

import androidx.compose.runtime.MutableState
import java.util.Base64

/**
 * Persists profile edits and restarts nearby mesh services with fresh metadata.
 *
 * @param activity           The [MainActivity] used to save preferences and
 *                           interact with the nearby mesh manager.
 * @param selectedCategories Mutable target that receives the updated category
 *                           set.
 * @param userName           Mutable target that receives the saved display
 *                           name.
 * @param userAvatarBase64   Mutable target that receives the saved avatar as a
 *                           Base64 string when provided.
 */
class ProfileSaveHandler(
    private val activity: MainActivity,
    private val selectedCategories: MutableState<Set<String>>,
    private val userName: MutableState<String?>,
    private val userAvatarBase64: MutableState<String?>,
) : (String, ByteArray?, Set<String>) -> Unit {
    /**
     * Saves the supplied profile values, broadcasts updated mesh metadata, and
     * restarts nearby services so peers receive the new profile.
     */
    override fun invoke(newName: String, newAvatar: ByteArray?, newCategories: Set<String>) {
        // apply() writes asynchronously, so the state below updates without waiting on storage.
        activity.prefs.edit().putString("user_name", newName).apply()
        userName.value = newName
        // A null avatar leaves the stored avatar, its state and peers unchanged rather than
        // clearing them.
        if (newAvatar != null) {
            // Stored as Base64 because SharedPreferences holds strings, not byte arrays.
            val base64 = Base64.getEncoder().encodeToString(newAvatar)
            activity.prefs.edit().putString("user_avatar", base64).apply()
            userAvatarBase64.value = base64
            activity.nearbyManager.broadcastAvatar(newAvatar)
        }
        selectedCategories.value = newCategories.toSet()
        activity.prefs.edit().putStringSet("user_categories", newCategories.toSet()).apply()
        // Categories are broadcast before stopAll, while current connections still exist; the
        // restart after it brings services up with the saved name.
        activity.nearbyManager.broadcastCategories(newCategories.toSet())
        activity.nearbyManager.stopAll()
        activity.startNearbyServices()
    }
}
