package com.lorvetro.scanapp2

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream

/**
 * Loads photos for image fields and turns them into the scaled JPEG that a form sends as base64.
 * A photo that cannot be read reaches the callback as an error with an empty bitmap.
 */
class ImageManager(private val activity: Activity) {

    companion object {
        private const val TAG = "ImageManager"
    }

    fun handleCapturedImage(path: String, callback: (Bitmap, String) -> Unit) {
        deliver(BitmapFactory.decodeFile(path), callback)
    }

    fun handleSelectedImage(uri: Uri, callback: (Bitmap, String) -> Unit) {
        val bitmap = try {
            activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Error reading $uri", e)
            null
        }
        deliver(bitmap, callback)
    }

    private fun deliver(bitmap: Bitmap?, callback: (Bitmap, String) -> Unit) {
        if (bitmap == null) {
            callback(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), "❌ Nie można odczytać zdjęcia")
        } else {
            callback(bitmap, "")
        }
    }

    /**
     * Scales the bitmap down to fit within maxWidth x maxHeight, keeping its proportions and never
     * enlarging it, and returns it with the base64 of its JPEG at the given quality.
     */
    fun processImage(bitmap: Bitmap, maxWidth: Int, maxHeight: Int, quality: Int): Pair<Bitmap, String> {
        val scale = minOf(1f, maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1),
                true
            )
        } else bitmap
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
        return Pair(scaled, Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP))
    }
}
