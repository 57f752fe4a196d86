package com.example.ins_padlock_full

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.ListView
import android.widget.TextView

import java.time.Duration

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.example.ins_padlock_full.helper.Helper
import com.example.ins_padlock_full.helper.Helper_val
import com.example.ins_padlock_full.page.Connect
import com.example.ins_padlock_full.page.normal_lock

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

import stubs.Padlock

/** Finds the padlock from Connect, connects to it and starts the normal_lock page it opens. */
fun connect(padlock: Padlock): ActivityController<normal_lock> {
    StartApp.phone()
    Helper_val.need_rtc = false
    val page = Robolectric.buildActivity(Connect::class.java).setup().get()
    val list = page.findViewById<ListView>(R.id.selectDeviceList)
    assertEquals(padlock.serial, (list.adapter.getView(0, null, list).findViewById<TextView>(R.id.textViewItem)).text)
    list.performItemClick(null, 0, 0)
    shadowOf(Looper.getMainLooper()).idle()
    val opened = shadowOf(page).nextStartedActivity
    assertEquals(normal_lock::class.java.name, opened.component!!.className)
    return Robolectric.buildActivity(normal_lock::class.java, opened).setup()
}

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @Test
    fun listsConnectsAndOpensNormalLock() {
        val padlock = Padlock()
        connect(padlock)
        assertEquals(padlock.serial, Helper_val.deviceName)
        assertEquals(padlock.address, Helper_val.deviceAddress)
        assertTrue(Connect.bluetoothService!!.isConnected)
        // Connect asked for the clock, which normal_lock sends 250 ms after it resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        assertTrue(padlock.frames.single().matches(Regex("11[0-9A-F]{8}")))
    }

    @Test
    fun frameReachesPadlockAndReplyIsBroadcast() {
        val padlock = Padlock()
        val page = connect(padlock).get()
        val replies = mutableListOf<String>()
        LocalBroadcastManager.getInstance(page).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                replies.add(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")!!)
            }
        }, IntentFilter("com.example.bluetooth.le.ACTION_DATA_AVAILABLE"))
        padlock.lock = 1
        Helper.writeCMD("03018702", page)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("03018702", padlock.frames.last())
        assertEquals(listOf("83010001"), replies)
    }

    @Test
    fun disconnectionClosesThePage() {
        val padlock = Padlock()
        val page = connect(padlock).get()
        padlock.disconnect()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page.isFinishing)
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageResumingOnClosedConnectionFinishes() {
        val page = connect(Padlock()).pause()
        Connect.bluetoothService!!.close()
        assertTrue(page.resume().get().isFinishing)
    }
}
