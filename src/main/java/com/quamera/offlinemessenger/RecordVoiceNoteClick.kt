package com.quamera.offlinemessenger

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.util.Base64
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.app.ActivityCompat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Toggles recording; stopping sends the recorded file as a voice note
class RecordVoiceNoteClick(private val context: Context, private val onError: (String) -> Unit, private val isRecording: MutableState<Boolean>, private val audioFile: MutableState<File?>, private val recorder: MutableState<MediaRecorder?>, private val myAvatar: ByteArray?, private val nearbyManager: NearbyManager, private val scope: CoroutineScope, private val messages: SnapshotStateList<Message>, private val onlineManager: OnlineManager, private val myName: String) :
    () -> Unit {
    /**
     * Each call toggles: the first starts recording, the next stops and sends the file.
     */
    override fun invoke() {
        if (!isRecording.value) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                isRecording.value = true
                // The name is fixed, so each recording overwrites the previous one.
                audioFile.value = File(context.cacheDir, "rec.m4a")
                // MediaRecorder needs source, format, encoder and output file set in this order
                // before prepare() and start(). A different order throws IllegalStateException.
                val newRecorder = MediaRecorder()
                try {
                    recorder.value = newRecorder.apply {
                        setAudioSource(MediaRecorder.AudioSource.MIC)
                        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                        setOutputFile(audioFile.value!!.absolutePath)
                        prepare()
                        start()
                    }
                } catch (e: Exception) {
                    // A recorder that cannot start (microphone busy, file not writable) is released,
                    // and the next tap starts afresh.
                    newRecorder.release()
                    isRecording.value = false
                }
            } else {
                onError(context.getString(R.string.microphone_permission_required))
            }
        } else {
            isRecording.value = false
            // stop() must come before release(). stop() throws when nothing was captured: the
            // recorder is still released and nothing is sent. The released recorder cannot be
            // reused, so the reference is cleared.
            val stopped = recorder.value?.run { try { stop(); true } catch (_: RuntimeException) { false } finally { release() } } ?: true
            recorder.value = null
            audioFile.value?.takeIf { stopped }?.let {
                // The whole file is read into memory. Raw bytes go over the nearby link; online
                // gets Base64 with NO_WRAP, so there are no line breaks.
                val bytes = it.readBytes()
                val msg = Message(text = "Voice Note", senderName = "Me", isFromMe = true, audioData = bytes, senderAvatar = myAvatar)
                nearbyManager.broadcastVoiceNote(msg.id, bytes)
                scope.launch {
                    onlineManager.sendMessage(msg.id, myName, myName, "Voice Note", audioBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP))
                }
                messages.add(0, msg)
            }
        }
    }
}
