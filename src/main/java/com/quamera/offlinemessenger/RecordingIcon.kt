/*
 * Shows a stop icon while recording and a microphone icon otherwise, tinted by the color state;
 * reading both states here makes the icon recompose when either one changes.
 */
package com.quamera.offlinemessenger

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

@Composable
fun RecordingIcon(isRecording: MutableState<Boolean>, recordingColor: State<Color>) {
    Icon(
        imageVector = if (isRecording.value) Icons.Default.Stop else Icons.Default.Mic,
        contentDescription = stringResource(R.string.voice_note_btn),
        tint = recordingColor.value
    )
}
