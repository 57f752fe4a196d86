/*
 * Checks the login page's update flow against an AccountServer whose reported version a test can
 * set. With a higher version, the banner and the update_dialog appear, the dialog is offered again
 * after recreation, and its button downloads the APK and starts an install intent. With the seeded
 * version, nothing is shown.
 */
package com.example.ins_padlock_full

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.DialogFragment

import com.example.ins_padlock_full.API.API
import com.example.ins_padlock_full.helper.Helper
import com.example.ins_padlock_full.page.login

import java.io.File

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import stubs.AccountServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * Each test gets its own server, which stop closes after the test.
     */
    private val server = AccountServer()

    @After
    fun stop() = server.close()

    /**
     * Searches depth-first for the first Button whose text equals text; gives null when none
     * matches.
     */
    private fun button(view: View, text: String): Button? = when (view) {
        is Button -> view.takeIf { it.text == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { button(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun newerVersionIsOfferedAndInstalled() {
        server.latestVersionCode = 2
        API.serverUrl = server.url
        StartApp.phone()
        val controller = Robolectric.buildActivity(login::class.java).setup()
        // The dialog appears only after the version check, so the main looper is run until it is
        // added.
        waitFor { controller.get().supportFragmentManager.findFragmentByTag("update_dialog") != null }
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.update_status_banner).visibility)
        // Recreated (say on rotation), the dialog has lost its listener and closes; the check on
        // resume offers the update again.
        val page = controller.recreate().get()
        waitFor { (page.supportFragmentManager.findFragmentByTag("update_dialog") as DialogFragment?)?.dialog?.isShowing == true }
        val dialog = page.supportFragmentManager.findFragmentByTag("update_dialog") as DialogFragment
        button(dialog.requireDialog().window!!.decorView, "Mettre à jour")!!.performClick()
        waitFor { shadowOf(page).peekNextStartedActivity() != null }
        val install = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.example.ins_padlock_full.fileprovider/update/update.apk", install.data.toString())
        // The cached update.apk holds exactly the bytes the server's /apk route sends.
        assertArrayEquals(server.apk, File(page.cacheDir, "update.apk").readBytes())
    }

    @Test
    fun sameVersionShowsNothing() {
        // Starting from true makes the wait below prove that the version check set it to false.
        Helper.updateOnline.value = true
        val page = StartApp.launch(server) as login
        waitFor { Helper.updateOnline.value == false }
        assertEquals(View.GONE, page.findViewById<View>(R.id.update_status_banner).visibility)
        assertNull(page.supportFragmentManager.findFragmentByTag("update_dialog"))
    }
}
