/*
 * Plays a voice clip held in memory by writing it to a temporary .m4a file in the cache and
 * playing that file with MediaPlayer.
 */
package com.quamera.offlinemessenger

import android.content.Context
import android.media.MediaPlayer
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream

internal class PlayVoiceAction(private val context: Context, private val audio: ByteArray) : () -> Unit {
    override fun invoke() {
        // MediaPlayer here reads from a file path, so the bytes are written to disk first. A
        // failed write shows the toast and stops before any player exists.
        val tempFile = try {
            File.createTempFile("voice", ".m4a", context.cacheDir).also { f ->
                FileOutputStream(f).use { it.write(audio) }
            }
        } catch (_: Exception) {
            Toast.makeText(context, context.getString(R.string.playback_failed), Toast.LENGTH_SHORT).show()
            return
        }
        val player = MediaPlayer()
        try {
            player.apply {
                setDataSource(tempFile.absolutePath)
                prepare()
                start()
                // When playback finishes, the player is released and the temporary file is
                // deleted.
                setOnCompletionListener { mp: MediaPlayer ->
                    mp.release()
                    tempFile.delete()
                }
            }
        } catch (_: Exception) {
            // Write failures and playback failures show the same toast; a player that failed is
            // released and its temp file deleted.
            player.release()
            tempFile.delete()
            Toast.makeText(context, context.getString(R.string.playback_failed), Toast.LENGTH_SHORT).show()
        }
    }
}
