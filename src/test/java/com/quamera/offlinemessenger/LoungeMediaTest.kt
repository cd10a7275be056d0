/*
 * Sends a photo, a document, a location and a voice note from the lounge to a nearby peer, Bob,
 * then checks what lands in his inbox and what the save, download, maps and play buttons do. Each
 * test launches, sends, waits for Bob's inbox to fill, then drives the follow-up action. Saves
 * into MediaStore are caught by pointing Robolectric's shadow content resolver at the URI the next
 * insert will get, so mediaStoreAccepts must be called just before the click that saves.
 */
package com.quamera.offlinemessenger

import android.Manifest
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import android.net.Uri
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

class LoungeMediaTest : AppTest() {
    private fun grant(permission: String) = shadowOf(activity.application).grantPermissions(permission)

    /** Stands in for the MediaStore provider: the next insert into the collection writes here. */
    private fun mediaStoreAccepts(collection: Uri) = ByteArrayOutputStream().also {
        // Fixing the next insert id at 1 makes the new row's URI "<collection>/1", which is the
        // URI registered on the next line, so whatever the app writes there lands in the returned
        // buffer.
        shadowOf(activity.contentResolver).setNextDatabaseIdForInserts(1)
        shadowOf(activity.contentResolver).registerOutputStream(Uri.parse("$collection/1"), it)
    }

    /** A photo's worth of detail: 600 by 600 pixels of noise, well over the 32 KB of a bytes payload as JPEG. */
    private fun photo(): ByteArray {
        val random = Random(1)
        val bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)
        // OR-ing in 0xFF000000 makes every random pixel fully opaque, and the fixed seed of 1
        // draws the same noise on every run.
        bitmap.setPixels(IntArray(600 * 600) { random.nextInt() or 0xFF000000.toInt() }, 0, 600, 0, 0, 600, 600)
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    @Test
    fun photoIsScaledSentShownAndSaved() {
        val bob = peer("Bob")
        launch()
        click(R.string.send_photo)
        pickFile("photo.png", photo())
        await { bob.inbox.isNotEmpty() }
        // Only presence is checked here, since the app may scale and re-encode the picture; the
        // saved gallery file must then equal the received bytes exactly.
        assertNotNull(bob.inbox.single().image)
        // Registered only after Bob has the image and right before the save click, so the next
        // insert it waits for is the gallery save.
        val gallery = mediaStoreAccepts(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        clickText(str(R.string.save_to_gallery))
        assertEquals(str(R.string.saved_to_gallery), ShadowToast.getTextOfLatestToast())
        assertArrayEquals(bob.inbox.single().image, gallery.toByteArray())
        // The photo makes the feed taller than the screen: a newer message still comes into view.
        bob.nearby.broadcastMessage("m1", "Group photo at five")
        idle()
        compose.onNodeWithText("Group photo at five").assertIsDisplayed()
    }

    @Test
    fun documentOverOneMebibyteIsRefusedElseSentAndDownloadable() {
        val bob = peer("Bob")
        launch()
        click(R.string.send_document)
        // 1048577 is 1048576 plus one, the smallest size that must be refused.
        pickFile("big.bin", ByteArray(1048577))
        await { compose.onAllNodesWithText(str(R.string.file_too_large)).fetchSemanticsNodes().isNotEmpty() }
        assertSnackbar(str(R.string.file_too_large))
        click(R.string.send_document)
        // A document of exactly 1 MiB is allowed, and arrives.
        val notes = ByteArray(1048576) { it.toByte() }
        pickFile("notes.txt", notes)
        await { bob.inbox.isNotEmpty() }
        val doc = bob.inbox.single()
        assertEquals("notes.txt", doc.fileName)
        // The document's bytes come back in the same image field that photos use.
        assertArrayEquals(notes, doc.image)
        val downloads = mediaStoreAccepts(MediaStore.Downloads.EXTERNAL_CONTENT_URI)
        clickText(str(R.string.download_file))
        assertArrayEquals(notes, downloads.toByteArray())
        assertEquals(str(R.string.saved_to_downloads), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun locationNeedsPermissionAndAFixThenGoesOutAndOpensMaps() {
        val bob = peer("Bob")
        launch()
        click(R.string.share_location)
        assertSnackbar(str(R.string.location_permission_required))
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        click(R.string.share_location)
        assertSnackbar(str(R.string.unable_get_location))
        // The time of 1 matters because the location client picks the cached fix with the greatest
        // time.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.5; longitude = 9.25; time = 1 }
        shadowOf(activity.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        click(R.string.share_location)
        // This is asserted with no await, so the location message must already be in Bob's inbox
        // when click returns.
        assertEquals(45.5, bob.inbox.single().lat!!, 0.0)
        assertEquals(9.25, bob.inbox.single().lng!!, 0.0)
        clickText(str(R.string.view_on_maps))
        assertEquals("geo", shadowOf(activity).nextStartedActivity.data!!.scheme)
    }

    @Test
    fun voiceNoteNeedsTheMicrophoneRecordsSendsAndPlays() {
        val bob = peer("Bob")
        launch()
        click(R.string.voice_note_btn)
        assertSnackbar(str(R.string.microphone_permission_required))
        grant(Manifest.permission.RECORD_AUDIO)
        // This click starts recording; the next one stops it and sends whatever is in the file
        // written below.
        click(R.string.voice_note_btn)
        // Robolectric's recorder writes nothing: the run writes the file that a few seconds would have.
        val recording = ByteArray(48_000) { 7 }
        File(activity.cacheDir, "rec.m4a").writeBytes(recording)
        click(R.string.voice_note_btn)
        await { bob.inbox.isNotEmpty() }
        assertArrayEquals(recording, bob.inbox.single().audio)
        clickText(str(R.string.play_audio))
        // No media info is registered for the source yet, so Robolectric's player fails and the
        // app shows the playback-failed toast.
        assertEquals(str(R.string.playback_failed), ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        // MediaInfo(1000, 0) is a 1000 ms clip with no preparing delay, so the second play goes
        // through and no toast follows.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        clickText(str(R.string.play_audio))
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }
}
