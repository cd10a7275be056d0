/*
 * A no-argument callback that closes the network map by clearing its shared visibility flag.
 */
package com.quamera.offlinemessenger

import androidx.compose.runtime.MutableState

class HideNetworkMapAction(
    private val showNetworkMap: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showNetworkMap.value = false
    }
}
