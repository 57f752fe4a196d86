/*
 * Drives the Status page against a Padlock under Robolectric. Each test reaches the page through
 * statusPage, which seeds Helper_val with a supervisor right and a user ID, follows the settings
 * button to the Status intent and idles the main looper. Tests then act on views and idle again so
 * that Padlock's posted replies arrive. They then check padlock.frames, Padlock's state, the shown
 * texts, toasts, dialogs or the next started activity. stop pauses the page after each test unless
 * it is finishing.
 */
package com.example.ins_padlock_full

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.example.ins_padlock_full.helper.Helper_val
import com.example.ins_padlock_full.page.Connect
import com.example.ins_padlock_full.page.Events_Setup
import com.example.ins_padlock_full.page.Motion_Setup
import com.example.ins_padlock_full.page.Profile_Management
import com.example.ins_padlock_full.page.Status
import com.example.ins_padlock_full.page.TAP_Setup
import com.example.ins_padlock_full.page.Transmission_Setup
import com.example.ins_padlock_full.page.cable_management
import com.example.ins_padlock_full.page.lock_management

import java.time.Duration

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

import stubs.Padlock

@RunWith(RobolectricTestRunner::class)
class StatusTest {
    /**
     * JUnit builds a new instance per test, so each test has a fresh Padlock whose scan result is
     * registered before any page scans.
     */
    private val padlock = Padlock()
    private lateinit var page: ActivityController<Status>

    @After
    fun stop() {
        // Pages a test left finishing, as in helpAndDisconnect, are not paused.
        if (!page.get().isFinishing) page.pause()
    }

    /**
     * At 0 only tasks already due run; a larger value advances the clock and runs delayed tasks as
     * they fall due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Reaches Status from the normal lock page's settings button, as a supervisor. */
    private fun statusPage(): Status {
        // Helper_val can outlive a test, so the list is cleared to hold only this padlock's right.
        Helper_val.padlockList.clear()
        Helper_val.padlockList.add(Helper_val.padlockRight(padlock.serial, "supervisor"))
        Helper_val.userID = "0C2D"
        val normal = connect(padlock).pause()
        normal.get().findViewById<View>(R.id.settings).performClick()
        // The click only records the Status intent; the page is built from that intent.
        page = Robolectric.buildActivity(Status::class.java, shadowOf(normal.get()).nextStartedActivity).setup()
        // Idling 1.5 s lets the page's first exchange with Padlock finish, since Padlock's replies
        // go through the main looper.
        idle(1500)
        return page.get()
    }

    private fun text(page: Activity, id: Int) = page.findViewById<TextView>(id).text.toString()

    @Test
    fun statusReplyFillsThePage() {
        padlock.sealDefault = true
        // 27 used is sent as 1B; the page is expected to show 73%, that is 100 − 27.
        padlock.batteryUsed = 27
        val page = statusPage()
        assertEquals("03887D9EFEA0EE7E2BACE39A", padlock.frames.last())
        assertEquals(listOf(padlock.serial, "0C2D", "Joined", "73%", "Default", "OK", "Enabled"),
            listOf(R.id.status_sn, R.id.status_user_id, R.id.status_lorawan, R.id.status_battery_level,
                R.id.status_seal, R.id.status_tamper, R.id.status_ble_security).map { text(page, it) })
    }

    @Test
    fun pinChange() {
        val page = statusPage()
        val pin = page.findViewById<EditText>(R.id.status_pin_code)
        pin.setText("12A")
        page.findViewById<View>(R.id.send_conf).performClick()
        assertEquals("PIN CODE invalid and not write, please make sure to enter 6 digits", ShadowToast.getTextOfLatestToast())
        // Typed one character at a time, the PIN stops at 6 characters.
        "B3F0".forEach { pin.append(it.toString()) }
        assertEquals("12AB3F", pin.text.toString())
        page.findViewById<View>(R.id.send_conf).performClick()
        idle()
        assertEquals("0402700312AB3F6E8C000000000004000000000000000000000004000000000000", padlock.frames.last())
        // Padlock takes characters 8 to 13 of a 04027003 frame as its PIN, here 12AB3F.
        assertEquals("12AB3F", padlock.pin)
    }

    @Test
    fun clearEvents() {
        val page = statusPage()
        page.findViewById<View>(R.id.status_clear).performClick()
        idle()
        assertEquals("The events were cleared.", (shadowOf(latestDialog()).view as TextView).text)
        // A successful clear is followed by a fresh status request.
        assertEquals(listOf("3304018802FFFF", "03887D9EFEA0EE7E2BACE39A"), padlock.frames.takeLast(2))

        // In standby, Padlock answers the clear frame with 88FF instead of 8800.
        padlock.standby = true
        page.findViewById<View>(R.id.status_clear).performClick()
        idle()
        assertEquals("The events could not be cleared.", (shadowOf(latestDialog()).view as TextView).text)
    }

    @Test
    fun helpAndDisconnect() {
        val page = statusPage()
        page.findViewById<View>(R.id.info).performClick()
        assertEquals("Help", shadowOf(latestDialog()).title)
        page.findViewById<View>(R.id.status_disconnect).performClick()
        assertFalse(Connect.bluetoothService!!.isConnected)
        assertTrue(page.isFinishing)
    }

    @Test
    fun menuAndSwipesOpenThePages() {
        val pages = mapOf(R.id.menu_status to Status::class.java, R.id.menu_lock_management to lock_management::class.java,
            R.id.menu_profil_management to Profile_Management::class.java,
            R.id.menu_transmission_setup to Transmission_Setup::class.java, R.id.menu_motion_setup to Motion_Setup::class.java,
            R.id.menu_events_setup to Events_Setup::class.java, R.id.menu_tap_setup to TAP_Setup::class.java,
            R.id.menu_cable_management to cable_management::class.java)
        val status = statusPage()
        // nextStartedActivity removes what it returns, so each check sees only the intent its own
        // click started.
        for ((item, opened) in pages) {
            shadowOf(status).clickMenuItem(item)
            assertEquals(opened.name, shadowOf(status).nextStartedActivity.component!!.className)
        }
        swipe(status, 500f, 100f)
        val left = shadowOf(status).nextStartedActivity
        assertEquals(lock_management::class.java.name, left.component!!.className)
        swipe(status, 100f, 500f)
        assertEquals(cable_management::class.java.name, shadowOf(status).nextStartedActivity.component!!.className)

        val management = Robolectric.buildActivity(lock_management::class.java, left).setup().get()
        // screenText drops hidden views and empty texts, which leaves one text here.
        assertEquals(listOf("Lock management"), StartApp.screenText(management.findViewById(android.R.id.content)))
    }

    private fun swipe(page: Activity, fromX: Float, toX: Float) {
        val root = page.findViewById<View>(R.id.main_page)
        val start = SystemClock.uptimeMillis()
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
            // Events fall at the start, midpoint and end: from 500 to 100 that is x 500, 300 and
            // 100, 10 ms apart.
            val x = fromX + (toX - fromX) * i / 2
            root.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10L, action, x, 300f, 0))
        }
    }
}
