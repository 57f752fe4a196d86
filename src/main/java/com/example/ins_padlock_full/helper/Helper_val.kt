/*
 * Holds process-wide mutable state in a companion object: session values such as device name,
 * address, user ID and token, several flags, the loading-dialog text, fixed option lists for
 * settings, and padlockList of serial-number and right pairs.
 */
package com.example.ins_padlock_full.helper

class Helper_val {
    data class padlockRight(
        val sn: String,
        val right: String
    )
    companion object {
        /**
         * showLoading reads this only when it builds its dialog, so later changes do not update an
         * open one.
         */
        var textLoading: String = "Please wait..."
        val transmission_technical_frame = listOf("12h", "24h", "48h", "72h")
        val transmission_keep_alive = listOf("10min", "30min", "60min", "120min")
        val auto_relock = listOf("10s", "30s", "60s")
        val motion_setup = listOf("1min", "5min", "10min", "15min")
        var anti_reco: Boolean = false
        var deviceName: String = ""
        var deviceAddress: String = ""
        var userID: String = ""
        var token: String = ""
        var status_disconnect: Int = 0
        var need_rtc: Boolean = true
        var status_direct_read: Boolean = false
        var token_exp: String = ""
        val padlockList = mutableListOf<padlockRight>()

    }
}
