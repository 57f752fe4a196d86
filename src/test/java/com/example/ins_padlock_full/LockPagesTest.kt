package com.example.ins_padlock_full

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView

import com.example.ins_padlock_full.API.API
import com.example.ins_padlock_full.helper.Helper
import com.example.ins_padlock_full.helper.Helper_val
import com.example.ins_padlock_full.page.normal_lock
import com.example.ins_padlock_full.page.supervisor_lock

import java.time.Duration

import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import stubs.AccountServer
import stubs.Padlock

@RunWith(RobolectricTestRunner::class)
class LockPagesTest {
    private val server = AccountServer()
    private val padlock = Padlock()
    private val pages = mutableListOf<ActivityController<*>>()

    @Before
    fun session() {
        Helper_val.padlockList.clear()
        Helper_val.userID = "0A1B"
    }

    /** Pauses the pages, which stops their status polls. */
    @After
    fun stop() {
        pages.forEach { if (!it.get().isFinishing) it.pause() }
        server.close()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun normalPage(right: String = "action"): normal_lock {
        Helper_val.padlockList.add(Helper_val.padlockRight(padlock.serial, right))
        return connect(padlock).also { pages.add(it) }.get()
    }

    private fun supervisorPage(right: String = "action"): supervisor_lock {
        val normal = normalPage(right)
        shadowOf(normal).clickMenuItem(R.id.menu_supervisor_lock)
        val intent = shadowOf(normal).nextStartedActivity
        return Robolectric.buildActivity(supervisor_lock::class.java, intent).setup().also { pages.add(it) }.get()
    }

    private fun sendButtonImage(page: android.app.Activity) =
        shadowOf(page.findViewById<ImageButton>(R.id.send_conf).drawable).createdFromResId

    private fun click(page: android.app.Activity, id: Int) {
        page.findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun normalLockUnlockAndTimedUnlock() {
        val page = normalPage()
        click(page, R.id.status_Lock)
        assertEquals("34FF0A1BEEEEEEEE41FFFFFFFF", padlock.frames.last())
        assertEquals(1, padlock.lock)
        assertEquals(R.drawable.send_button, sendButtonImage(page))
        idle(3500)
        assertEquals(R.drawable.send_button_gray, sendButtonImage(page))

        click(page, R.id.status_Unlock)
        assertEquals("35FF0A1BEEEEEEEE40FFFFFFFF0000", padlock.frames.last())
        assertEquals(0, padlock.lock)

        click(page, R.id.status_Lock)
        page.findViewById<Spinner>(R.id.auto_relock).setSelection(1)
        click(page, R.id.status_tempo_unlock)
        assertEquals("35FF0A1BEEEEEEEE40FFFFFFFF000F", padlock.frames.last())
        assertEquals(0, padlock.lock)
        idle(30_000)
        assertEquals(1, padlock.lock)
    }

    @Test
    fun normalPollShowsLockAndCable() {
        padlock.lock = 1
        padlock.cable = 1
        val page = normalPage()
        idle(1500)
        assertEquals("Locked", page.findViewById<TextView>(R.id.status_status).text)
        assertEquals("Out", page.findViewById<TextView>(R.id.status_cable).text)
    }

    @Test
    fun settingsShowOnlyForSupervisorRight() {
        assertEquals(View.GONE, normalPage("action").findViewById<View>(R.id.settings).visibility)
        Helper_val.padlockList.clear()
        assertEquals(View.VISIBLE, normalPage("supervisor").findViewById<View>(R.id.settings).visibility)
    }

    @Test
    fun supervisorButtonsShowForSupervisorRight() {
        val page = supervisorPage("supervisor")
        assertEquals(View.VISIBLE, page.findViewById<Button>(R.id.status_supervisor_lock).visibility)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.settings).visibility)
        padlock.lock = 2
        padlock.lockoutUsers += listOf("0A1B", "0C2D")
        click(page, R.id.status_supervisor_lock)
        assertEquals("35FF0A1BEEEEEEEE43FFFFFFFF0000", padlock.frames.last())
        assertEquals(0, padlock.lock)
    }

    @Test
    fun lockoutReleaseShowsTheOtherUsersNames() {
        runBlocking { API.serverUrl = server.url; API.connect("alice", "alice-pass") }
        val page = supervisorPage()
        click(page, R.id.status_Lock)
        assertEquals("34FF0A1BEEEEEEEE42FFFFFFFF", padlock.frames.last())
        padlock.lockoutUsers += listOf("0C2D", "0E3F")
        idle(1500)
        assertEquals("Locked in LockOut mode", page.findViewById<TextView>(R.id.status_status).text)
        assertEquals(listOf("0A1B", "0C2D", "0E3F"), page.userList)
        // carol unlocks from her phone: the next poll drops her.
        padlock.lockoutUsers.remove("0E3F")
        Helper.writeCMD("030287029B1F", page)
        idle()
        assertEquals(listOf("0A1B", "0C2D"), page.userList)

        click(page, R.id.status_Unlock)
        waitFor { latestDialogText()!!.endsWith("bob") }
        assertEquals(listOf("0C2D"), padlock.lockoutUsers)
    }

    @Test
    fun replyBranches() {
        val page = supervisorPage()
        padlock.standby = true
        click(page, R.id.status_Lock)
        assertEquals("Warning", shadowOf(latestDialog()).title)
        assertTrue((shadowOf(latestDialog()).view as TextView).text.startsWith("The padlock is in standby mode"))
        padlock.standby = false

        click(page, R.id.status_Lock)
        click(page, R.id.status_Lock)
        assertEquals("LockOut Lock request. Device is already in LockOut mode. Lock accepted.", latestDialogText())

        padlock.notify("B5FF0A1B0099")
        idle()
        assertEquals("Case not covered : B5FF0A1B0099", latestDialogText())
    }
}
