/*
 * Hands a captured bitmap and its error text to the renderer for the activity's current image
 * field.
 */
package com.lorvetro.scanapp2

import android.graphics.Bitmap

class CapturedImageCallback(private val owner: MainActivity) : Function2<Bitmap, String, Unit> {
    override fun invoke(bitmap: Bitmap, error: String) {
        // The !! throws a NullPointerException if no current image field is set.
        owner.uiRenderer.processImageForField(owner.currentImageField!!, bitmap, error)
    }
}
