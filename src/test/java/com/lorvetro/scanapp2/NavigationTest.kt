/*
 * Tests the back stack in two ways. NavigationTest drives the app through AppTest's mock server
 * and checks which request each back press or back button sends, and with which method and body.
 * NavigationManagerTest calls NavigationManager directly, recording each onNavigate, onShowWelcome
 * and onLoadMenu call as text, and checks both that record and getFullStack.
 */
package com.lorvetro.scanapp2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

class NavigationTest : AppTest() {
    @Test
    fun backRefetchesEachScreenWithItsPostDataDownToTheMenu() {
        routes["/detail.prg"] = """{"type":"info","title":"Szczegóły","content":"","choices":[{"label":"Więcej","api":"/more.prg"}]}"""
        routes["/more.prg"] = """{"type":"info","title":"Jeszcze","content":""}"""
        startAt("""{"type":"info","title":"Produkt","content":"","choices":[{"label":"Pokaż","api":"/detail.prg","params":{"id":"7"}}]}""")
        tap("Pokaż")
        request("/detail.prg")
        waitForText("Więcej")
        tap("Więcej")
        request("/more.prg")
        waitForText("Jeszcze")

        // Back from /more.prg fetches /detail.prg again with the params it was first posted with.
        activity.onBackPressed()
        assertEquals("""{"id":"7"}""", body("/detail.prg").toString())
        waitForText("Szczegóły")
        tap("⬅️ Powrót")
        // /start.prg was first opened by a menu tap without post data, so going back fetches it
        // again with GET.
        assertEquals("GET", request("/start.prg").method)
        waitForText("Produkt")
        // Back from the first screen after the menu brings the menu back.
        activity.onBackPressed()
        request("/menu.prg")
        waitForText("Start")
        // Back on the first screen reloads the menu
        activity.onBackPressed()
        request("/menu.prg")
    }

    @Test
    fun sameEndpointAndTypeReplacesTheTopScreen() {
        routes["/start.prg?page=2"] = """{"type":"grid","title":"Strona 2","columns":["Kod"],"rows":[]}"""
        startAt("""{"type":"grid","title":"Strona 1","columns":["Kod"],"rows":[],"buttons":[{"label":"Dalej","api":"/start.prg?page=2"}]}""")
        tap("Dalej")
        request("/start.prg?page=2")
        waitForText("Strona 2")
        // Page 2 took the place of page 1 because it has the same endpoint and type, so one back
        // reaches the menu.
        activity.onBackPressed()
        request("/menu.prg")
    }

    @Test
    fun backOnTheWelcomeScreenExits() {
        // On the welcome screen back finishes the activity.
        launch()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}

@RunWith(RobolectricTestRunner::class)
class NavigationManagerTest {
    /**
     * Each callback appends a line, so the list holds the calls in order with their arguments.
     */
    private val calls = mutableListOf<String>()
    private val navigation = NavigationManager(
        onNavigate = { endpoint, postData, isBack -> calls += "$endpoint $postData $isBack" },
        onShowWelcome = { calls += "welcome" },
        onLoadMenu = { calls += "menu" }
    )

    @Test
    fun replaceToRootCutsBackToTheFirstScreenOfTheSameEndpoint() {
        navigation.push("/menu.prg")
        navigation.push("/scan.prg?id=1")
        navigation.push("/detail.prg")
        // replaceToRoot cuts back to the first entry of /scan.prg and puts the new one in its
        // place; the post data does not show in getFullStack.
        navigation.replaceToRoot("/scan.prg?id=2", mapOf("a" to "1"))
        assertEquals(listOf("/menu.prg", "/scan.prg?id=2"), navigation.getFullStack())
        // No entry matches /other.prg here, and the stack ends as /menu.prg followed by it.
        navigation.replaceToRoot("/other.prg")
        assertEquals(listOf("/menu.prg", "/other.prg"), navigation.getFullStack())
        // replace swaps only the top entry.
        navigation.replace("/last.prg")
        assertEquals(listOf("/menu.prg", "/last.prg"), navigation.getFullStack())
        navigation.clear()
        // replace on an empty stack just adds the entry.
        navigation.replace("/first.prg")
        assertEquals(listOf("/first.prg"), navigation.getFullStack())
    }

    @Test
    fun backRefreshAndPopToFirstInputReloadTheRightEntry() {
        // On an empty stack, and again with only /menu.prg on it, back calls onLoadMenu instead of
        // onNavigate; these give the two "menu" records.
        navigation.navigateBack()
        navigation.push("/menu.prg")
        navigation.navigateBack()
        navigation.push("/search.prg")
        navigation.push("/search.prg", mapOf("q" to "x"))
        // refresh reloads the top entry with its post data, reported with isBack true.
        navigation.refresh()
        navigation.push("/search.prg", mapOf("q" to "y"))
        // popToFirstInput reloads the earliest /search.prg entry, which has no post data.
        navigation.popToFirstInput()
        // Back from there reaches /menu.prg through onNavigate, and the stack is left holding only
        // that entry.
        navigation.navigateBack()
        assertEquals(
            listOf("menu", "menu", "/search.prg {q=x} true", "/search.prg null true", "/menu.prg null true"),
            calls
        )
        assertEquals(listOf("/menu.prg"), navigation.getFullStack())
    }
}
