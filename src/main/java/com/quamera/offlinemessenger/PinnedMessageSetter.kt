package com.quamera.offlinemessenger

import androidx.compose.runtime.MutableState

/**
 * Updates the current pinned-message state from UI callbacks.
 */
class PinnedMessageSetter(
    private val pinnedMessage: MutableState<Pair<String, String>?>,
) : (Pair<String, String>?) -> Unit {
    /** Replaces the pinned message with the supplied pair, or clears it when null. */
    override fun invoke(it: Pair<String, String>?) { pinnedMessage.value = it }
}
