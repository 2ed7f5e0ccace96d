/*
 * Tests barcode input from the camera and from scanner devices. Camera scans open an item whose
 * action is scanner, paint a Code 128 barcode into a fake preview frame and hand it to the
 * camera's preview callback; device scans send the broadcast that ScannerReceiver takes. The
 * private camera field of the activity's ScannerManager is read by reflection to tell whether a
 * scan runs, and MediaPlayer creations and the vibrator show whether the feedback settings were
 * followed.
 */
package com.lorvetro.scanapp2

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.Camera
import android.os.Vibrator
import android.view.SurfaceView
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code128Writer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

class ScannerTest : AppTest() {
    /**
     * The api has a {code} placeholder that the scanned code fills; as a menu item this adds no
     * accept=1, while the same item used as a choice still gets it.
     */
    private val finder = """{"id":"f","label":"Znajdz","action":"scanner","api":"/find.prg?q={code}","params":{"code":"{value}"}}"""

    private fun grantCamera() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

    private fun camera(): Camera? {
        // Both fields are private, so reflection reads them.
        val manager = MainActivity::class.java.getDeclaredField("scannerManager").apply { isAccessible = true }.get(activity)
        return ScannerManager::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(manager) as Camera?
    }

    private fun cameraShown() = views().filterIsInstance<SurfaceView>().single().isShown

    /** Shows the camera a preview frame (NV21) with a Code 128 barcode of the code. */
    private fun showCode(code: String) {
        val camera = camera()!!
        val size = camera.parameters.previewSize
        // The bars span the full width and a third of the height, and are drawn into the middle
        // third of the frame.
        val bars = Code128Writer().encode(code, BarcodeFormat.CODE_128, size.width, size.height / 3)
        // NV21 layout: width*height luminance bytes, then half as many chroma bytes; -1 (0xFF)
        // makes every pixel white and -128 (0x80) is neutral chroma.
        val frame = ByteArray(size.width * size.height * 3 / 2) { if (it < size.width * size.height) -1 else -128 }
        for (y in 0 until bars.height) for (x in 0 until bars.width) {
            // A bar pixel gets luminance 0, which is black.
            if (bars[x, y]) frame[(y + size.height / 3) * size.width + x] = 0
        }
        // Hands the frame to the callback ScannerManager set, which decodes it there and then.
        shadowOf(camera).invokePreviewCallback(frame)
        idle()
    }

    private fun openMenu(vararg items: String) {
        routes["/menu.prg"] = """{"type":"menu","title":"Menu","items":[${items.joinToString(",")}]}"""
        launch()
        tap("🚀 Rozpocznij")
        request("/menu.prg")
        waitForText("Menu")
    }

    private fun scan(code: String) {
        // Sends the same broadcast and extra that a scanner device sends.
        activity.sendBroadcast(Intent("scan.rcv.message").putExtra("barcode_string", code))
        idle()
    }

    /**
     * Counts the MediaPlayer objects created, that is the beeps played.
     */
    private var players = 0

    @Before
    fun countPlayers() = ShadowMediaPlayer.setCreateListener { _, _ -> players++ }

    private fun vibrating() = shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating

    @Test
    fun menuScannerReadsACodeAndCallsTheApi() {
        grantCamera()
        routes["/find.prg"] = """{"type":"info","title":"Znaleziono","content":""}"""
        openMenu(finder)
        tap("Znajdz")
        assertTrue(cameraShown())
        showCode("A B 12")
        // The code fills {code} URL-encoded, spaces as +.
        assertEquals("GET", request("/find.prg?q=A+B+12").method)
        waitForText("Znaleziono")
        // After a read the camera is released and its view hidden; with the default settings the
        // scan vibrates and beeps once.
        assertNull(camera())
        assertFalse(cameraShown())
        assertTrue(vibrating())
        assertEquals(1, players)
    }

    @Test
    fun choiceScannerAddsAccept() {
        grantCamera()
        startAt("""{"type":"info","title":"Produkt","content":"","choices":[${finder.replace("\"id\":\"f\",", "")}]}""")
        tap("Znajdz")
        showCode("A B 12")
        // As a choice the same scanner gets accept=1 added even though its api has a placeholder.
        request("/find.prg?q=A+B+12&accept=1")
    }

    @Test
    fun menuScannerAddsAcceptOnlyWithoutPlaceholdersAndFollowsTheSettings() {
        grantCamera()
        // Written before launch, so the scan reads them off.
        PreferencesManager(RuntimeEnvironment.getApplication()).vibrationEnabled = false
        PreferencesManager(RuntimeEnvironment.getApplication()).soundEnabled = false
        openMenu("""{"id":"s","label":"Stan","action":"scanner","api":"/stock.prg"}""")
        tap("Stan")
        showCode("X1")
        // Without placeholders the query carries only accept=1.
        request("/stock.prg?accept=1")
        assertFalse(vibrating())
        assertEquals(0, players)
    }

    @Test
    fun backOrCloseStopsTheCamera() {
        grantCamera()
        openMenu(finder)
        tap("Znajdz")
        // Back while scanning closes the camera and loads the menu again.
        activity.onBackPressed()
        assertNull(camera())
        assertFalse(cameraShown())
        request("/menu.prg")

        tap("Znajdz")
        // The close button also releases the camera and hides its view.
        tap("❌ Zamknij")
        assertNull(camera())
        assertFalse(cameraShown())
    }

    @Test
    fun scannerWithoutPermissionAsksForIt() {
        // Without grantCamera the tap only requests the permission; no camera opens and its view
        // stays hidden.
        openMenu(finder)
        tap("Znajdz")
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertNull(camera())
        assertFalse(cameraShown())
    }

    @Test
    fun deviceScanSubmitsTheInputForm() {
        routes["/save.prg"] = """{"type":"info","title":"Zapisano","content":""}"""
        startAt("""{"type":"input","name":"count","title":"Liczenie","fields":[{"name":"qty","label":"Ilość","type":"number","defaultValue":"2"}],
            "submit":{"label":"OK","api":"/save.prg","params":{"store":"1"}}}""")
        // The scanner service is another app, so the receiver must be exported
        val receiver = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.single { it.intentFilter.hasAction("scan.rcv.message") }
        assertEquals(Context.RECEIVER_EXPORTED, receiver.flags and (Context.RECEIVER_EXPORTED or Context.RECEIVER_NOT_EXPORTED))
        scan("590")
        // The scan submits the form as its button would: submit params, field values and the code
        // under "barcode".
        assertEquals("""{"_form":"count","store":"1","qty":"2","barcode":"590"}""", body("/save.prg").toString())
        waitForText("Zapisano")
    }

    @Test
    fun deviceScanPostsToTheGridsEndpoint() {
        startAt("""{"type":"grid","title":"Lista","columns":["Kod"],"rows":[]}""")
        scan("590")
        // On a grid the scan posts the code to the grid's own endpoint.
        assertEquals("""{"_form":"start","barcode":"590"}""", body("/start.prg").toString())
    }

    @Test
    fun deviceScanPostsToTheInfosFirstChoiceWithAnApi() {
        startAt("""{"type":"info","title":"Produkt","content":"","choices":[{"label":"Wróć","action":"back"},
            {"label":"Przyjmij","api":"/take.prg","params":{"mode":"in"}}]}""")
        scan("590")
        // The first choice has no api, so the scan goes to the second, with its params.
        assertEquals("""{"_form":"start","mode":"in","barcode":"590"}""", body("/take.prg").toString())
    }

    @Test
    fun deviceScanOnTheMenuOnlyShowsTheCode() {
        openMenu(finder)
        scan("590")
        assertEquals("📷 Zeskanowano: 590", ShadowToast.getTextOfLatestToast())
        // The one request is the menu itself; on the menu a scan only shows a toast.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun deviceScanRepeatedWithin300msIsDropped() {
        startAt("""{"type":"grid","title":"Lista","columns":["Kod"],"rows":[]}""")
        scan("591")
        scan("591")
        request("/start.prg")
        Thread.sleep(300)
        idle()
        // Three requests: the menu, the first load of /start.prg and one scan post; the repeat
        // within 300 ms sent nothing, and the sleep shows that no request follows late.
        assertEquals(3, server.requestCount)
    }
}
