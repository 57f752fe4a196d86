package com.example.ins_padlock_full.page

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.example.ins_padlock_full.R

/**
 * The pages that Status opens from its menu and swipes. Each shows its own layout with its title.
 */
open class SetupPage(private val layout: Int) : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layout)
    }
}

class lock_management : SetupPage(R.layout.lock_management_page)
class cable_management : SetupPage(R.layout.cable_management_page)
class Profile_Management : SetupPage(R.layout.profile_management_page)
class Transmission_Setup : SetupPage(R.layout.transmission_setup_page)
class Motion_Setup : SetupPage(R.layout.motion_setup_page)
class Events_Setup : SetupPage(R.layout.events_setup_page)
class TAP_Setup : SetupPage(R.layout.tap_page)
