/*
 * Runs MainActivity under Robolectric against a stub server that answers /menu.prg with a one-item
 * menu. The first test goes from the first-start dialog to settings and saves them. It then checks
 * that a new activity reads them back and that cancelling keeps the stored key. The other tests
 * start from the welcome screen and check the X-API-Key header with and without a key.
 */
package com.lorvetro.scanapp2

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class SetupTest : AppTest() {
    /**
     * The tests wait for this item as its icon and label joined, "📦 Produkty".
     */
    private val menu = """{"type":"menu","title":"Magazyn","items":[{"id":"1","label":"Produkty","icon":"📦","api":"/products.prg"}]}"""

    private fun title(dialog: androidx.appcompat.app.AlertDialog) =
        dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    @Test
    fun firstStartLeadsToSettingsWhichAreKeptAndLoadTheMenu() {
        routes["/menu.prg"] = menu
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("⚙️ Pierwsza konfiguracja", title(dialog()))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        val settings = dialog()
        assertEquals("⚙️ Ustawienia", title(settings))
        // The spaces around the URL are expected to be trimmed on save, since the URL read back
        // later has none.
        settings.findViewById<EditText>(R.id.settings_api_url)!!.setText(" ${server.url("/")} ")
        settings.findViewById<EditText>(R.id.settings_api_key)!!.setText("k1")
        settings.findViewById<SwitchCompat>(R.id.settings_sound)!!.isChecked = false
        // Index 4 of the table font scale list is read back as "1.3".
        settings.findViewById<Spinner>(R.id.settings_table_font_scale)!!.setSelection(4)
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitForText("📦 Produkty")
        assertEquals("k1", request().getHeader("X-API-Key"))

        // A new activity reads them back, and "Anuluj" changes nothing
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tap("⚙️ Ustawienia")
        val again = dialog()
        assertEquals(server.url("/").toString(), again.findViewById<EditText>(R.id.settings_api_url)!!.text.toString())
        assertFalse(again.findViewById<SwitchCompat>(R.id.settings_sound)!!.isChecked)
        // The general font scale was never touched, so it keeps its default.
        assertEquals("1.0", again.findViewById<Spinner>(R.id.settings_font_scale)!!.selectedItem)
        assertEquals("1.3", again.findViewById<Spinner>(R.id.settings_table_font_scale)!!.selectedItem)
        again.findViewById<EditText>(R.id.settings_api_key)!!.setText("other")
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("k1", PreferencesManager(RuntimeEnvironment.getApplication()).apiKey)
        // Only the menu fetch after saving reached the server, so neither the second start nor
        // cancelling made a request.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun welcomeScreenStartsTheMenu() {
        routes["/menu.prg"] = menu
        launch(apiKey = "secret")
        assertNotNull(find("📱 ScanApp"))
        assertNotNull(find("Wersja aplikacji: 1.1.27"))
        tap("🚀 Rozpocznij")
        waitForText("📦 Produkty")
        val request = request()
        assertEquals("/menu.prg", request.path)
        assertEquals("secret", request.getHeader("X-API-Key"))
    }

    @Test
    fun noKeyHeaderWithoutAKey() {
        routes["/menu.prg"] = menu
        launch()
        tap("🚀 Rozpocznij")
        waitForText("📦 Produkty")
        // Without a key the header is left out entirely, not sent empty.
        assertNull(request().getHeader("X-API-Key"))
    }
}
