package com.example.ins_padlock_full

import android.app.AlertDialog
import android.os.Looper
import android.widget.EditText
import android.widget.TextView

import com.example.ins_padlock_full.API.API
import com.example.ins_padlock_full.helper.Helper_val
import com.example.ins_padlock_full.page.Connect
import com.example.ins_padlock_full.page.login

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import stubs.AccountServer

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val server = AccountServer()

    @Before
    fun clearSession() = Helper_val.padlockList.clear()

    @After
    fun stop() = server.close()

    private fun logIn(page: login, user: String, password: String) {
        page.findViewById<EditText>(R.id.username).setText(user)
        page.findViewById<EditText>(R.id.password).setText(password)
        page.findViewById<TextView>(R.id.getUser).performClick()
    }

    private fun signUp(page: login, user: String, password: String): AlertDialog {
        page.findViewById<TextView>(R.id.postUser).performClick()
        val dialog = latestDialog()!!
        dialog.findViewById<EditText>(R.id.username_sign).setText(user)
        dialog.findViewById<EditText>(R.id.password_sign).setText(password)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return dialog
    }

    @Test
    fun signUpThenLogIn() {
        val page = StartApp.launch(server) as login
        val dialog = signUp(page, "frank", "frank-pass")
        waitFor { latestDialog() !== dialog }
        assertFalse(dialog.isShowing)
        assertEquals("Account created, please contact a supervisor to acquire rights", latestDialogText())

        logIn(page, "frank", "frank-pass")
        waitFor { latestDialogText() == "Rights recovered" }
        assertEquals("0F41", Helper_val.userID)
    }

    @Test
    fun signUpErrors() {
        val page = StartApp.launch(server) as login
        val taken = signUp(page, "alice", "other")
        val error = taken.findViewById<TextView>(R.id.errorText_sign)
        waitFor { error.text.isNotEmpty() }
        assertEquals("Username already taken", error.text.trim())
        assertTrue(taken.isShowing)

        val empty = signUp(page, "george", "")
        assertEquals("Please make sure you enter a Username and a Password", ShadowToast.getTextOfLatestToast())
        assertTrue(empty.isShowing)
        // Nothing was posted: the name is still free.
        assertEquals("Account created, please contact a supervisor to acquire rights",
            runBlocking { API.api_postUser("george", "george-pass") })
    }

    @Test
    fun logInRecoversRightsAndOpensConnect() {
        val page = StartApp.launch(server) as login
        logIn(page, "alice", "alice-pass")
        waitFor { latestDialogText() == "Rights recovered" }
        assertEquals(listOf(Helper_val.padlockRight("SN00000001", "action")), Helper_val.padlockList)
        assertEquals("0A1B", Helper_val.userID)
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Connect::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
    }

    @Test
    fun logInFailures() {
        val offline = Robolectric.buildActivity(login::class.java).setup().get()
        logIn(offline, "alice", "alice-pass")
        assertEquals("Not connected to Internet, please connect before try again", latestDialogText())

        val page = StartApp.launch(server) as login
        logIn(page, "alice", "wrong")
        val error = page.findViewById<TextView>(R.id.errorText)
        waitFor { error.text.isNotEmpty() }
        assertEquals("Wrong username or password", error.text.trim())

        server.close()
        error.text = ""
        logIn(page, "alice", "alice-pass")
        waitFor { error.text.isNotEmpty() }
        assertTrue(error.text.startsWith("Network error"))
    }

    /** A server of the test's own on 127.0.0.1 that answers each call with the handler. */
    private fun serverAnswering(handler: (HttpExchange) -> Unit) =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { handler(it); it.close() }
            start()
            API.serverUrl = "http://127.0.0.1:${address.port}"
        }

    private fun answer(exchange: HttpExchange, code: Int, body: String) {
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.length.toLong())
        exchange.responseBody.write(body.toByteArray())
    }

    @Test
    fun replyArrivingWhileTheAppIsInTheBackground() {
        // Each call to /user waits for the test to let its reply go.
        val replies = Semaphore(0)
        val slow = serverAnswering {
            if (it.requestURI.path == "/user") replies.tryAcquire(10, TimeUnit.SECONDS)
            answer(it, if (it.requestMethod == "GET") 401 else 201, """{"success":false,"error":"Wrong username or password"}""")
        }
        StartApp.phone()
        val controller = Robolectric.buildActivity(login::class.java).setup()
        val page = controller.get()
        try {
            logIn(page, "alice", "alice-pass")
            controller.pause().stop()
            replies.release()
            val error = page.findViewById<TextView>(R.id.errorText)
            waitFor { error.text.isNotEmpty() && !page.loadingDialog.isAdded }

            controller.start().resume()
            val dialog = signUp(page, "frank", "frank-pass")
            controller.pause().stop()
            replies.release()
            waitFor { !dialog.isShowing && !page.loadingDialog.isAdded }
        } finally {
            slow.stop(0)
        }
    }

    @Test
    fun repliesThatAreNotJson() {
        val broken = serverAnswering {
            if (it.requestMethod == "GET") answer(it, 500, "") else answer(it, 502, "<html>Bad Gateway</html>")
        }
        try {
            assertEquals("Error: the server's reply could not be read", runBlocking { API.connect("alice", "alice-pass") })
            assertEquals("Error: the server's reply could not be read", runBlocking { API.api_postUser("frank", "frank-pass") })
        } finally {
            broken.stop(0)
        }
    }

    @Test
    fun rightsRules() {
        // erin holds action, supervisor and groupe on SN00000001, and groupe on SN00000002.
        runBlocking { API.serverUrl = server.url; API.connect("erin", "erin-pass") }
        assertEquals(listOf(Helper_val.padlockRight("SN00000001", "supervisor"),
            Helper_val.padlockRight("SN00000002", "action")), Helper_val.padlockList)
    }
}
