package com.lorvetro.scanapp2

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The app's start, not a test (the test command leaves it out): starts MainActivity as Android
 * does, with Robolectric as the host, against a running backend (stubs/backend.py), points it
 * there through its own settings dialog and prints what each screen shows. See the README.
 *
 * -Dscanapp.url=URL of the backend, -Dscanapp.key=its API key, -Dscanapp.taps=labels to tap
 * after the menu, separated by commas.
 */
class StartApp : AppTest() {
    private var toast: String? = null

    private fun show(title: String) {
        println("\n=== $title")
        views().filter { it.isShown }.forEach { view ->
            when (view) {
                is WebView -> println("  [html] " + shadowOf(view).lastLoadDataWithBaseURL.data.substringAfter("<body>").substringBefore("</body>"))
                is TextView -> println("  " + (if (view.hasOnClickListeners() || view.isClickable) "[${view.text}]" else view.text))
            }
        }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("  dialog: ${views(it.window!!.decorView).filterIsInstance<TextView>().filter(View::isShown).joinToString(" | ") { v -> v.text }}")
        }
        ShadowToast.getTextOfLatestToast()?.takeIf { it != toast }?.let { println("  toast: $it") }
        toast = ShadowToast.getTextOfLatestToast()
    }

    /** Waits until the screen changes or a dialog opens, for 3 s at most: time enough for a toast's action. */
    private fun settle(before: String) {
        val dialog = ShadowDialog.getLatestDialog()
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (screen() != before || ShadowDialog.getLatestDialog() != dialog) return
            Thread.sleep(10)
        }
    }

    @Test
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show("first start")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        dialog().findViewById<EditText>(R.id.settings_api_url)!!.setText(System.getProperty("scanapp.url", "http://127.0.0.1:8765/"))
        dialog().findViewById<EditText>(R.id.settings_api_key)!!.setText(System.getProperty("scanapp.key", ""))
        show("settings")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(screen())
        show("after 💾 Zapisz")

        // Started again, the app has its settings and shows the welcome screen
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show("welcome screen")
        var before = screen()
        tap("🚀 Rozpocznij")
        settle(before)
        show("after Rozpocznij")
        System.getProperty("scanapp.taps", "").split(",").filter { it.isNotBlank() }.forEach { label ->
            before = screen()
            tap(label.trim())
            settle(before)
            show("after $label")
        }
    }
}
