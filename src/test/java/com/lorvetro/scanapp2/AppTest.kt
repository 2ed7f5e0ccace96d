package com.lorvetro.scanapp2

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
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
 * Starts MainActivity as Android does, against a server on 127.0.0.1 that answers each path
 * (with its query, or else without it) with the JSON a test routes to it, and 404 otherwise.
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
                val body = routes[path] ?: routes[path.substringBefore("?")] ?: return MockResponse().setResponseCode(404)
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

    fun root(): View = activity.window.decorView

    fun texts(view: View = root()): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun screen() = texts().joinToString(" | ")

    fun waitForText(text: String) = waitFor("\"$text\"") { texts().any { text in it } }

    fun find(text: String, view: View = root()): View? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(text, view.getChildAt(it)) }
        else -> null
    }

    fun tap(text: String) {
        val view = find(text) ?: throw AssertionError("no \"$text\" on screen: ${screen()}")
        view.performClick()
        idle()
    }

    fun dialog() = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
}
