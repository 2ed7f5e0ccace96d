package com.lorvetro.scanapp2

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

/**
 * Starts MainActivity as Android does, against a server on 127.0.0.1 that answers each request
 * with the JSON a test routes to "METHOD path", to its path with the query, or else without it;
 * and with 404 otherwise.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = MockWebServer()
    val routes = mutableMapOf<String, String>()
    lateinit var activity: MainActivity

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path ?: ""
                val body = routes["${request.method} $path"] ?: routes[path] ?: routes[path.substringBefore("?")]
                    ?: return MockResponse().setResponseCode(404)
                return MockResponse().setBody(body)
            }
        }
        server.start()
    }

    @After
    fun stopServer() = server.shutdown()

    fun launch(apiUrl: String = server.url("/").toString(), apiKey: String = ""): MainActivity {
        PreferencesManager(RuntimeEnvironment.getApplication()).also {
            it.apiUrl = apiUrl
            it.apiKey = apiKey
        }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity
    }

    fun request(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS) ?: throw AssertionError("no request")

    /** The next request for that path (with its query), skipping the ones before it. */
    fun request(path: String): RecordedRequest {
        while (true) request().let { if (it.path == path) return it }
    }

    /** The JSON body of the next request for that path. */
    fun body(path: String) = JSONObject(request(path).body.readUtf8())

    /** Launches with a menu whose one item "Start" opens /start.prg, which answers json. */
    fun startAt(json: String) {
        routes["/menu.prg"] = """{"type":"menu","title":"Menu","items":[{"id":"s","label":"Start","api":"/start.prg"}]}"""
        routes["/start.prg"] = json
        launch()
        tap("🚀 Rozpocznij")
        waitForText("Start")
        tap("Start")
        request("/start.prg")
        waitFor("/start.prg") { find("Start") == null }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until the condition holds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what; screen: ${screen()}")
    }

    fun root(): View = activity.findViewById(android.R.id.content)

    fun views(view: View = root()): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    fun texts(): List<String> = views().filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    fun screen() = texts().joinToString(" | ")

    fun waitForText(text: String) = waitFor("\"$text\"") { texts().any { text in it } }

    fun find(text: String): View? = views().firstOrNull { it is TextView && it.isShown && it.text.toString() == text }

    /** Taps the text: its view, or the nearest one around it that takes taps, is clicked. */
    fun tap(text: String) {
        var view = find(text) ?: throw AssertionError("no \"$text\" on screen: ${screen()}")
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        idle()
    }

    fun dialog() = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

    fun dialogTitle() = dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    fun dialogMessage() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    fun waitForDialog(message: String) =
        waitFor(message) { ShadowDialog.getLatestDialog()?.isShowing == true && message in dialogMessage() }
}
