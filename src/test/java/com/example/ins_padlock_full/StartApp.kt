package com.example.ins_padlock_full

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.example.ins_padlock_full.API.API

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

import stubs.AccountServer
import stubs.Padlock

/**
 * The app's start: `mvn -B test -Dtest=StartApp` starts the stand-ins of stubs/, launches the
 * launcher activity of the manifest, online, and prints the text shown on its screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        AccountServer().use {
            Padlock()
            println(screenText(launch(it).window.decorView).joinToString("\n"))
        }
    }

    companion object {
        /**
         * Points the app at the account server, readies the phone and launches the activity the
         * package manager resolves.
         */
        fun launch(server: AccountServer): Activity {
            API.serverUrl = server.url
            phone()
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val page = Class.forName(intent.component!!.className) as Class<Activity>
            return Robolectric.buildActivity(page, intent).setup().get()
        }

        /** The phone: online, Bluetooth on, the permissions the app asks for granted. */
        fun phone() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
            val cm = app.getSystemService(ConnectivityManager::class.java)
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
        }

        fun screenText(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is ViewGroup -> (0 until view.childCount).flatMap { screenText(view.getChildAt(it)) }
            view is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString()).filter { it.isNotEmpty() }
            else -> emptyList()
        }
    }
}
