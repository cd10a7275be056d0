package com.quamera.offlinemessenger

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val MAX_IMAGE_SIDE = 800

/**
 * Reads a picked image, scales it down to MAX_IMAGE_SIDE pixels on its longer side and encodes it
 * as JPEG. Null when it cannot be read.
 */
suspend fun processImage(context: Context, uri: Uri): ByteArray? = withContext(Dispatchers.IO) {
    try {
        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: return@withContext null
        val scale = minOf(1f, MAX_IMAGE_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height))
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
        } else bitmap
        ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
    } catch (e: Exception) {
        null
    }
}

/** The picked document's display name and bytes; nulls when it cannot be read. */
suspend fun readDocument(context: Context, uri: Uri): Pair<String?, ByteArray?> = withContext(Dispatchers.IO) {
    try {
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment
        Pair(name, context.contentResolver.openInputStream(uri)?.use { it.readBytes() })
    } catch (e: Exception) {
        Pair(null, null)
    }
}

/** Saves the bytes through MediaStore: images to Pictures, other files to Downloads. */
fun saveFileToDownloads(context: Context, fileName: String?, data: ByteArray, isImage: Boolean = false) {
    val saved = try {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName ?: "file_${System.currentTimeMillis()}")
            put(MediaStore.MediaColumns.RELATIVE_PATH, if (isImage) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_DOWNLOADS)
            if (isImage) put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        }
        val collection = if (isImage) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val uri = context.contentResolver.insert(collection, values) ?: throw IOException("insert failed")
        context.contentResolver.openOutputStream(uri)?.use { it.write(data) } ?: throw IOException("no stream")
        true
    } catch (e: Exception) {
        false
    }
    val text = when {
        !saved -> R.string.failed_to_save
        isImage -> R.string.saved_to_gallery
        else -> R.string.saved_to_downloads
    }
    Toast.makeText(context, context.getString(text), Toast.LENGTH_SHORT).show()
}
