/*
 * Toggles one category in the shared selection, then saves the new set to preferences and
 * broadcasts it through the nearby manager.
 */
package com.quamera.offlinemessenger

import androidx.compose.runtime.MutableState

internal class CategoryToggle(
    private val selectedCategories: MutableState<Set<String>>,
    private val activity: MainActivity
) : (String) -> Unit {
    override fun invoke(cat: String) {
        val newSet = selectedCategories.value.toMutableSet()
        // A fresh copy is toggled so the state gets a new set, e.g. {a, b} toggling a gives {b}.
        if (newSet.contains(cat)) newSet.remove(cat) else newSet.add(cat)
        selectedCategories.value = newSet
        activity.prefs.edit().putStringSet("user_categories", newSet).apply()
        activity.nearbyManager.broadcastCategories(newSet)
    }
}
