/*
 * Tests image fields end to end. A form with one image field limited to 80x60 at quality 70 is
 * opened, item 0 (camera) or 1 (gallery) of the source dialog is chosen, and the test plays the
 * other app by answering the activity the app started with a result. The checks then look at the
 * size label, the preview ImageView and the base64 JPEG that the submit posts to /save.prg.
 */
package com.lorvetro.scanapp2

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.widget.ImageView
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics make Bitmap compress, decode and scale work on real pixels, which the size
 * checks depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoTest : AppTest() {
    private val form = """{"type":"input","name":"photo_form","title":"Zdjęcie",
        "fields":[{"name":"photo","label":"Foto","type":"image","maxWidth":80,"maxHeight":60,"quality":70}],
        "submit":{"label":"Wyślij","api":"/save.prg"}}"""

    /** FileProvider keeps its roots in a static cache, which would point at an earlier test's files. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * A blank JPEG of the given size, used as the photo the other app delivers.
     */
    private fun jpeg(width: Int, height: Int) = java.io.ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /**
     * source is the position in the dialog's list: 0 opens the camera and 1 the gallery in the
     * tests below.
     */
    private fun choose(source: Int) {
        tap("📷 Zrób")
        dialog().listView.performItemClick(null, source, 0)
        idle()
    }

    /** Plays the camera app or the gallery: answers the request the app started with a result. */
    private fun answer(result: Intent?, write: (Intent) -> Unit = {}) {
        // The last activity started for a result; write runs before the result arrives so the
        // camera photo already exists at its uri when the app reads it.
        val started = shadowOf(activity).nextStartedActivityForResult
        write(started.intent)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
        idle()
    }

    /**
     * Submits the form and returns the photo field of the posted body.
     */
    private fun sentPhoto(): String {
        tap("Wyślij")
        return body("/save.prg").getString("photo")
    }

    @Test
    fun cameraPhotoIsScaledShownAndSent() {
        startAt(form)
        choose(0)
        // The camera answers with no data, so the app has to read the photo from the uri it put in
        // EXTRA_OUTPUT.
        answer(null) { intent ->
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
            val uri = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            activity.contentResolver.openOutputStream(uri)!!.use { it.write(jpeg(400, 200)) }
        }
        // 400x200 is scaled by min(1, 80/400, 60/200) = min(1, 0.2, 0.3) = 0.2, giving 80x40.
        assertTrue(texts().any { it.matches(Regex("Zdjęcie: 80x40, \\d+KB")) })
        assertTrue(views().filterIsInstance<ImageView>().single().isShown)

        val bytes = Base64.decode(sentPhoto(), Base64.DEFAULT)
        val sent = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(80 to 40, sent.width to sent.height)
        // FF D8 is the JPEG start-of-image marker, so the posted data is a JPEG.
        assertEquals(0xFF.toByte() to 0xD8.toByte(), bytes[0] to bytes[1])
    }

    @Test
    fun galleryPhotoCanBeRemoved() {
        startAt(form)
        choose(1)
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picked.jpg")
        file.writeBytes(jpeg(30, 50))
        // The gallery answers with a content uri in the intent's data, served here through the
        // app's FileProvider authority.
        answer(Intent().setData(FileProvider.getUriForFile(activity, "com.lorvetro.scanapp2.fileprovider", file)))
        // Smaller than the field's limits: kept as it is
        assertTrue(screen(), texts().any { it.startsWith("Zdjęcie: 30x50, ") })

        // Removing the photo clears the field, so it is posted as an empty string.
        tap("🗑️")
        assertTrue(texts().contains("Brak zdjęcia"))
        assertEquals("", sentPhoto())
    }
}
