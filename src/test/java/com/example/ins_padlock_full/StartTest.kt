/*
 * Launches the app through StartApp.launch against an AccountServer and checks that it lands on
 * login, with the five listed views visible and the update banner gone.
 */
package com.example.ins_padlock_full

import android.view.View
import android.widget.TextView

import com.example.ins_padlock_full.page.login

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import stubs.AccountServer

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensLoginPage() {
        // The server closes as soon as launch returns; the checks below only read views.
        val page = AccountServer().use { StartApp.launch(it) }
        assertTrue(page is login)
        for (id in listOf(R.id.username, R.id.password, R.id.errorText, R.id.getUser, R.id.postUser)) {
            assertEquals(View.VISIBLE, page.findViewById<View>(id).visibility)
        }
        assertEquals(View.GONE, page.findViewById<TextView>(R.id.update_status_banner).visibility)
    }
}
