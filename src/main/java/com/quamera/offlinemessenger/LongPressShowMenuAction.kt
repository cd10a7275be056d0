/*
 * A long-press handler that ignores where the press happened and only sets the shared menu flag to
 * true.
 */
package com.quamera.offlinemessenger

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class LongPressShowMenuAction(private val showMenu: MutableState<Boolean>) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        showMenu.value = true
    }
}
