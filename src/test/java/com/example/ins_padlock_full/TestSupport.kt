package com.example.ins_padlock_full

import android.app.AlertDialog
import android.os.Looper
import android.widget.TextView

import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Runs the main looper until the condition holds (coroutines on Dispatchers.IO hop back there). */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

/** The text of the latest dialog's R.id.text view, or null. */
fun latestDialogText(): String? = latestDialog()?.findViewById<TextView>(R.id.text)?.text?.toString()
