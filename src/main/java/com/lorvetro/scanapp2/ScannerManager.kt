/*
 * Runs one camera scan at a time: startScanner checks the CAMERA permission, opens the camera and
 * routes its preview frames to decode, while the SurfaceHolder callbacks start or stop the preview
 * as the surface appears and goes. camera and onCode are the shared state; startScanner sets both
 * and stopCamera clears both, so isActive tells whether a scan is running. decode is the only
 * place that invokes onCode, and it closes the camera before the beep, vibration and callback.
 * release must be called when the owner goes away so the surface holder stops calling into this
 * object.
 */
package com.lorvetro.scanapp2

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Camera
import android.media.MediaPlayer
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

/**
 * Camera barcode scanning: previews into surfaceView and decodes each preview frame with ZXing
 * until a code is read. The camera is then closed, the beep and vibration follow the settings,
 * and the code goes to the callback of startScanner.
 */
@Suppress("DEPRECATION")
class ScannerManager(
    private val activity: Activity,
    private val surfaceView: SurfaceView,
    private val preferencesManager: PreferencesManager
) : SurfaceHolder.Callback {

    companion object {
        private const val TAG = "ScannerManager"
        /**
         * Request code attached to the permission request made by startScanner.
         */
        private const val CAMERA_PERMISSION_REQUEST = 100
    }

    /**
     * Non-null only while a scan runs; stopCamera releases the device and sets this back to null.
     */
    private var camera: Camera? = null
    /**
     * Callback of the running scan; decode copies it to a local before stopCamera clears it.
     */
    private var onCode: ((String) -> Unit)? = null
    /**
     * One reader serves every frame, so decode resets it after each attempt, whether it succeeded
     * or not.
     */
    private val reader = MultiFormatReader()

    init {
        // Registered at construction so that surfaceCreated can start a preview which startScanner
        // set up before the surface existed.
        surfaceView.holder.addCallback(this)
    }

    /**
     * Without the CAMERA permission this only asks for it; the scan is started again by the user.
     */
    fun startScanner(onCode: (String) -> Unit) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
            return
        }
        // Ends any scan still running, so a second startScanner replaces the first instead of
        // leaving a camera open.
        stopCamera()
        val opened = try {
            // Camera.open throws a RuntimeException when the device cannot be opened; the scan
            // then ends with a toast, camera stays null and onCode is not stored.
            Camera.open()
        } catch (e: RuntimeException) {
            Log.e(TAG, "Camera unavailable", e)
            Toast.makeText(activity, "❌ Kamera niedostępna", Toast.LENGTH_LONG).show()
            return
        }
        camera = opened
        this.onCode = onCode
        // The preview size is read once here, and every frame of this scan is decoded as having
        // this size.
        val size = opened.parameters.previewSize
        opened.setPreviewCallback { data, _ -> decode(data, size) }
        // The preview starts once the surface exists (surfaceCreated), or now if it already does
        if (surfaceView.holder.surface?.isValid == true) startPreview()
    }

    fun isActive(): Boolean = camera != null

    /**
     * The preview callback is removed first so that no further frame reaches decode once the
     * camera is released; with no camera open this only clears onCode.
     */
    fun stopCamera() {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
        onCode = null
    }

    fun release() {
        stopCamera()
        surfaceView.holder.removeCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Only the preview stops; the camera stays open, and surfaceCreated restarts the preview
        // on it when the surface comes back.
        camera?.stopPreview()
    }

    private fun startPreview() {
        // Does nothing while no camera is open, so a surface created before startScanner starts
        // nothing.
        camera?.apply {
            setPreviewDisplay(surfaceView.holder)
            startPreview()
        }
    }

    private fun decode(data: ByteArray, size: Camera.Size) {
        // Reads the first width*height bytes of the frame as luminance, the Y plane of a YUV
        // preview frame, which is all ZXing decodes.
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        val code = try {
            reader.decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            // No code in this frame: return and wait for the next one; the finally block still
            // resets the reader.
            return
        } finally {
            reader.reset()
        }
        Log.d(TAG, "Code read: $code")
        // Taken before stopCamera clears onCode, otherwise the callback would be lost.
        val callback = onCode
        stopCamera()
        if (preferencesManager.soundEnabled) {
            // MediaPlayer.create returns null when the player cannot be made, and then no sound
            // plays; the player releases itself when playback completes.
            MediaPlayer.create(activity, R.raw.beep)?.apply {
                setOnCompletionListener { it.release() }
                start()
            }
        }
        if (preferencesManager.vibrationEnabled) {
            val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE))
        }
        // Called last, after the camera is released, so the callback may start a new scan.
        callback?.invoke(code)
    }
}
