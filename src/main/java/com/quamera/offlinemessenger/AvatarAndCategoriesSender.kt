/*
 * Pushes local profile data to one peer through the activity's nearbyManager.
 */
package com.quamera.offlinemessenger

import androidx.compose.runtime.MutableState

class AvatarAndCategoriesSender(
    private val myAvatar: ByteArray?,
    private val activity: MainActivity,
    private val selectedCategories: MutableState<Set<String>>
) : (String) -> Unit {

    override fun invoke(id: String) {
        myAvatar?.let {
            activity.nearbyManager.sendAvatar(id, it)
        }
        // Read from state at each call, and sent even without an avatar.
        activity.nearbyManager.sendCategories(id, selectedCategories.value)
    }
}
