/*
 * Runs processImage on the Uri and stores its bytes in the shared Compose state, but only once
 * processImage returns without throwing.
 */
package com.quamera.offlinemessenger

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

class AvatarLoader(
    private val context: Context,
    private val uri: Uri,
    private val newAvatarBytes: MutableState<ByteArray?>
) {
    suspend fun load() {
        val bytes = processImage(context, uri)
        newAvatarBytes.value = bytes
    }
}
