/*
 * Tests each screen type the server can answer with, running the app against AppTest's mock
 * server: info screens with HTML content and choices, input forms with every field type,
 * validation and submit, grids with row actions, editable cells, collapsed sections and buttons,
 * toast answers that run an action after their duration, and the error dialog. grid and form are
 * fixtures shared by several tests. Helpers read the HTML loaded into the first WebView, take the
 * EditText that follows a label, pick a dialog list item by its text and press a dialog's positive
 * button.
 */
package com.lorvetro.scanapp2

import android.content.DialogInterface
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class ScreensTest : AppTest() {
    /**
     * {row[N]} counts columns from 1 (in row A1, {row[1]} is A1 and {row[2]} is Mleko), while an
     * editable "column" counts from 0, so column 2 is the Ilość column.
     */
    private val grid = """{"type":"grid","title":"Produkty","content":"Stan [BADGE:green:OK]",
        "columns":["Kod","Nazwa","Ilość","Status","Foto"],
        "rows":[["A1","<b>Mleko</b>","5","[BADGE:green:Jest]","[IMAGE:http://127.0.0.1:1/x.png]"],
                ["B2","<i>Chleb</i> [BADGE:red:nowy]","0","[BADGE:red:Brak]","[IMAGE:x.png]"]],
        "aligns":["left","left","right","center"],
        "actions":{"title":"Produkt {row[2]}","items":[
            {"label":"Pokaż {row[2]}","api":"/product.prg?code={row[2]}"},
            {"label":"Usuń","api":"/delete.prg","confirm":"Usunąć {row[2]}?","params":{"code":"{row[1]}","name":"{row[2]}"}}]},
        "editable":[{"column":2,"type":"number","label":"Ilość","api":"/qty.prg?code={row[1]}&qty={value}"},
                    {"column":0,"type":"select","label":"Kod","api":"/code.prg?v={value}","options":["A1","C3"]}],
        "sections":[{"title":"Archiwum","columns":["Kod"],"rows":[["Z9"]]}],
        "buttons":[{"label":"Nowy","api":"/new.prg"}]}"""

    /**
     * The hidden field is posted but not shown, the required field's label gets " *" and the
     * readonly one gets " 🔒".
     */
    private val form = """{"type":"input","name":"product_form","title":"Nowy produkt","content":"Wypełnij",
        "fields":[{"name":"source","type":"hidden","defaultValue":"app"},
            {"name":"code","label":"Kod","type":"text","required":true},
            {"name":"qty","label":"Ilość","type":"number","min":1,"max":100,"defaultValue":"1"},
            {"name":"email","label":"E-mail","type":"email"},
            {"name":"pin","label":"PIN","type":"password"},
            {"name":"note","label":"Uwagi","type":"textarea"},
            {"name":"urgent","label":"Pilne","type":"checkbox","defaultValue":"true"},
            {"name":"unit","label":"Jednostka","type":"select","options":["szt","kg"],"defaultValue":"kg"},
            {"name":"photo","label":"Zdjęcie","type":"image"},
            {"name":"owner","label":"Właściciel","type":"text","readonly":true,"defaultValue":"Jan"}],
        "submit":{"label":"Zapisz","api":"/save.prg","params":{"mode":"add"}},
        "choices":[{"label":"Wróć","action":"back"}]}"""

    /**
     * The HTML last loaded into the first WebView, where the content and badges are rendered.
     */
    private fun html() = shadowOf(views().filterIsInstance<WebView>().first()).lastLoadDataWithBaseURL.data

    /**
     * A field's EditText is the view right after its label in the same parent.
     */
    private fun edit(label: String): EditText {
        val labelView = find(label)!!
        val parent = labelView.parent as ViewGroup
        return parent.getChildAt(parent.indexOfChild(labelView) + 1) as EditText
    }

    private fun chooseItem(label: String) {
        val list = dialog().listView
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        list.performItemClick(null, position, 0)
        idle()
    }

    private fun confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun menuItemShowsItsAnswer() {
        startAt("""{"type":"info","title":"Witaj","content":"Hej"}""")
        assertNotNull(find("Witaj"))
    }

    @Test
    fun infoScreenShowsContentBadgesChoicesAndBack() {
        startAt("""{"type":"info","title":"Produkt","content":"<p>Stan: [BADGE:Green:Jest 5]</p>",
            "choices":[{"label":"Odśwież","action":"refresh"},{"label":"Menu","action":"menu"}]}""")
        assertTrue(html().contains("<p>Stan: <span class='badge badge-green'>Jest 5</span></p>"))
        // The choices follow the title, and a back button comes last.
        assertEquals(listOf("Produkt", "Odśwież", "Menu", "⬅️ Powrót"), texts().takeLast(4))
        tap("Odśwież")
        request("/start.prg")
        tap("Menu")
        request("/menu.prg")
    }

    @Test
    fun choicesConfirmAndPostTheirParams() {
        routes["/delete.prg"] = """{"type":"info","title":"Usunięto","content":"",
            "choices":[{"label":"Dalej","api":"/next.prg"}]}"""
        routes["/next.prg"] = """{"type":"info","title":"Następny","content":""}"""
        startAt("""{"type":"info","title":"Produkt","content":"",
            "choices":[{"label":"Usuń","api":"/delete.prg","confirm":"Na pewno?","params":{"id":"7","_replace":"1"}}]}""")
        tap("Usuń")
        // Nothing is sent before the confirmation
        assertEquals(2, server.requestCount)
        // Cancelling the confirmation sends nothing; the second tap confirms.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        tap("Usuń")
        confirm()
        // _replace is not posted; only id reaches the server.
        assertEquals("""{"id":"7"}""", body("/delete.prg").toString())
        waitForText("Usunięto")
        tap("Dalej")
        // A choice without params is fetched with GET.
        assertEquals("GET", request("/next.prg").method)
        waitForText("Następny")
        // _replace=1 took the place of /start.prg, so back goes to /delete.prg and then the menu
        activity.onBackPressed()
        assertEquals("""{"id":"7"}""", body("/delete.prg").toString())
        waitForText("Usunięto")
        activity.onBackPressed()
        request("/menu.prg")
    }

    @Test
    fun inputFormRendersEveryFieldType() {
        startAt(form)
        assertNotNull(find("Kod *"))
        // A readonly field is disabled but shows its default value.
        assertFalse(edit("Właściciel 🔒").isEnabled)
        assertEquals("Jan", edit("Właściciel 🔒").text.toString())
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, edit("E-mail").inputType)
        assertTrue((find("Pilne") as CheckBox).isChecked)
        assertEquals("kg", views().filterIsInstance<Spinner>().single().selectedItem)
        assertNotNull(find("Brak zdjęcia"))
        assertNotNull(find("📷 Zrób"))
        // The hidden field's value is not shown anywhere.
        assertNull(find("app"))
        val order = texts()
        // Choices come after the submit button.
        assertTrue(order.indexOf("Wróć") > order.indexOf("Zapisz"))
    }

    @Test
    fun addBarcodeFormShowsChoicesInAnAccordion() {
        startAt("""{"type":"input","name":"add_barcode_form","title":"Kody","content":"EAN",
            "fields":[{"name":"ean","label":"EAN","type":"text"}],"submit":{"label":"Dodaj","api":"/ean.prg"},
            "choices":[{"label":"590123","api":"/ean.prg?c=1"},{"label":"Usuń 590123","api":"/del.prg"}]}""")
        assertNull(find("590123"))
        // The choices stay hidden until the accordion header is tapped; once open they sit above
        // the submit button.
        tap("📋 Kody EAN (1)")
        assertNotNull(find("590123"))
        assertTrue(texts().indexOf("590123") < texts().indexOf("Dodaj"))
    }

    @Test
    fun formSubmitPostsItsDataAndReplacesToRoot() {
        routes["/save.prg"] = """{"type":"grid","title":"Zapisane","columns":["Kod"],"rows":[["X"]]}"""
        startAt(form)
        edit("Kod *").setText("X1")
        tap("Zapisz")
        // Every field is posted, hidden and readonly ones included; the checkbox as a boolean and
        // the empty image as an empty string, together with _form and the submit params.
        assertEquals(
            """{"_form":"product_form","mode":"add","source":"app","code":"X1","qty":"1","email":"","pin":"",""" +
                """"note":"","urgent":true,"unit":"kg","photo":"","owner":"Jan"}""",
            body("/save.prg").toString()
        )
        waitForText("Zapisane")
        // The answer took the form's place: back leads to the menu
        activity.onBackPressed()
        request("/menu.prg")
    }

    @Test
    fun searchFormPushesItsResults() {
        // The search form and its results share /start.prg
        routes["POST /start.prg"] = """{"type":"grid","title":"Wyniki","columns":["Kod"],"rows":[["X"]],
            "buttons":[{"label":"Szukaj znowu","action":"back_to_search"}]}"""
        // The hidden _push field is not posted; the results go on top of the form, so
        // back_to_search fetches it again with GET.
        startAt("""{"type":"input","name":"search","title":"Szukaj","fields":[{"name":"_push","type":"hidden","defaultValue":"1"},
            {"name":"q","label":"Fraza","type":"text"}],"submit":{"label":"Wyszukaj","api":"/start.prg"}}""")
        tap("Wyszukaj")
        assertEquals("""{"_form":"search","q":""}""", JSONObject(request().body.readUtf8()).toString())
        waitForText("Wyniki")
        tap("Szukaj znowu")
        assertEquals("GET", request("/start.prg").method)
        waitForText("Fraza")
    }

    @Test
    fun formValidationStopsAtTheFirstBadField() {
        startAt(form)
        // Each pair is the quantity typed and the message expected; the first leaves the code
        // empty so the required check fails before the number checks, and 0.5 and 100.5 are
        // numbers that fall outside min 1 and max 100.
        val rules = listOf(
            "" to "Pole 'Kod' jest wymagane",
            "abc" to "Pole 'Ilość' musi być liczbą",
            "0.5" to "Wartość 'Ilość' musi być >= 1",
            "100.5" to "Wartość 'Ilość' musi być <= 100"
        )
        for ((qty, error) in rules) {
            edit("Kod *").setText(if (qty.isEmpty()) "" else "X")
            edit("Ilość").setText(qty)
            tap("Zapisz")
            assertEquals(error, dialogMessage())
            dialog().dismiss()
        }
        // An empty optional number passes validation and is posted as "".
        edit("Ilość").setText("")
        tap("Zapisz")
        assertEquals("", body("/save.prg").getString("qty"))
        // Menu, start and one save: no failed validation sent a request.
        assertEquals(3, server.requestCount)
    }

    @Test
    fun gridShowsTableSectionsAndButtons() {
        startAt(grid)
        // The column headers follow the title.
        assertEquals(listOf("Kod", "Nazwa", "Ilość", "Status", "Foto"), texts().subList(1, 6))
        assertNotNull(find("Mleko"))
        assertNotNull(find("Jest"))
        // The "right" align of the Ilość column gives END gravity.
        assertEquals(Gravity.END, (find("5") as TextView).gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)
        assertTrue(html().contains("<span class='badge badge-green'>OK</span>"))
        assertNotNull(find("🖼️"))
        assertNotNull(find("❌"))
        // A section stays collapsed until its title is tapped.
        assertNull(find("Z9"))
        tap("Archiwum")
        assertNotNull(find("Z9"))
        assertEquals(listOf("Nowy", "⬅️ Powrót"), texts().takeLast(2))

        // With /start.prg now answering with no rows, opening it again shows the empty-grid text.
        routes["/start.prg"] = """{"type":"grid","title":"Pusto","columns":["Kod"],"rows":[]}"""
        activity.onBackPressed()
        waitForText("Start")
        tap("Start")
        waitForText("Brak danych")
    }

    @Test
    fun gridRowActionsFillTheRowValues() {
        routes["/product.prg"] = """{"type":"toast","message":"Chleb"}"""
        startAt(grid)
        // The dialog title is filled with the raw cell, while item labels and urls get the text
        // without tags or badges.
        tap("Chleb [BADGE:red:nowy]")
        assertEquals("Produkt <i>Chleb</i> [BADGE:red:nowy]", dialogTitle())
        chooseItem("Pokaż Chleb")
        request("/product.prg?code=Chleb")
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Chleb" }

        tap("Mleko")
        chooseItem("Usuń")
        assertEquals("Usunąć Mleko?", dialogMessage())
        confirm()
        assertEquals("""{"code":"A1","name":"Mleko"}""", body("/delete.prg").toString())
    }

    @Test
    fun singleRowActionRunsAtOnce() {
        // A single action runs without a dialog; the tag-free "A 1" is URL-encoded, and {row[5]},
        // past the last column, stays as written.
        startAt("""{"type":"grid","title":"T","columns":["Kod"],"rows":[["<b>A 1</b>"]],
            "actions":{"items":[{"label":"Pokaż","api":"/p.prg?c={row[1]}&x={row[5]}"}]}}""")
        tap("A 1")
        request("/p.prg?c=A+1&x={row[5]}")
    }

    @Test
    fun editedCellCallsItsColumnApi() {
        routes["/qty.prg"] = """{"type":"toast","message":"OK"}"""
        routes["/code.prg"] = routes["/qty.prg"]!!
        startAt(grid)
        // The first EditText or Spinner in the edit dialog.
        val dialogInput = { views(dialog().window!!.decorView).first { it is EditText || it is Spinner } }
        // The first pass keeps 5, the cell's value; the second changes it to "7 kg".
        for (value in listOf("5", "7 kg")) {
            find("5")!!.performClick()
            idle()
            assertEquals("Ilość", dialogTitle())
            (dialogInput() as EditText).setText(value)
            confirm()
        }
        // The unchanged value called nothing
        assertEquals("/qty.prg?code=A1&qty=7+kg", request().path)

        find("B2")!!.performClick()
        idle()
        (dialogInput() as Spinner).setSelection(1)
        confirm()
        request("/code.prg?v=C3")
    }

    @Test
    fun toastRunsItsActionAfterItsDuration() {
        routes["/save.prg"] = """{"type":"toast","message":"Zapisano","action":"back"}"""
        routes["/long.prg"] = """{"type":"toast","message":"Długo","duration":"long","action":"refresh"}"""
        routes["/home.prg"] = """{"type":"toast","message":"Menu","action":"menu"}"""
        startAt("""{"type":"info","title":"Produkt","content":"","choices":[
            {"label":"Zapisz","api":"/save.prg"},{"label":"Długo","api":"/long.prg"},{"label":"Do menu","api":"/home.prg"}]}""")
        // The main looper's clock is moved by hand, so the toast delays pass only when idleFor
        // says so.
        val looper = shadowOf(android.os.Looper.getMainLooper())
        val toast = { label: String, message: String, millis: Long ->
            tap(label)
            waitFor("toast") { ShadowToast.getTextOfLatestToast() == message }
            looper.idleFor(Duration.ofMillis(millis))
        }

        // 2400 ms after the long toast nothing more was sent (menu, start, long); another 100 ms
        // runs its refresh.
        toast("Długo", "Długo", 2400)
        assertEquals(3, server.requestCount)
        looper.idleFor(Duration.ofMillis(100))
        request("/start.prg")

        // back from the first screen reloads the menu.
        toast("Zapisz", "Zapisano", 1500)
        request("/menu.prg")
        waitForText("Start")

        tap("Start")
        waitForText("Do menu")
        toast("Do menu", "Menu", 1500)
        request("/menu.prg")
    }

    @Test
    fun failingCallsShowTheErrorDialog() {
        // An empty body and a missing route (404) each end in the error dialog with their reason.
        routes["/empty.prg"] = ""
        // An unknown type is still shown as a screen with its title, and its message in the HTML.
        routes["/odd.prg"] = """{"type":"chart","title":"Wykres","message":"Nieznany typ"}"""
        startAt("""{"type":"info","title":"Produkt","content":"","choices":[
            {"label":"Brak","api":"/missing.prg"},{"label":"Pusto","api":"/empty.prg"},{"label":"Dziwny","api":"/odd.prg"}]}""")
        for ((label, reason) in listOf("Brak" to "HTTP 404", "Pusto" to "Pusta odpowiedź z serwera")) {
            tap(label)
            waitForDialog(reason)
            assertEquals("❌ Błąd", dialogTitle())
            assertTrue(dialogMessage().startsWith("Błąd API:"))
            dialog().dismiss()
        }
        tap("Dziwny")
        waitForText("Wykres")
        assertTrue(html().contains("Nieznany typ"))

        // With the server down the request fails and the same error dialog appears.
        server.shutdown()
        tap("⬅️ Powrót")
        waitForDialog("Błąd API:")
    }
}
