/*
 * Holds the static helpers of a companion object. writeCMD turns a hex command string into bytes
 * with hexStringToByteArray and writes them to a GATT characteristic on the shared bluetoothGatt
 * connection. On the way it stores the looked-up service and characteristic in the package-level
 * vars it imports. HexadecimalInputFilter limits an EditText to hex digits and '*' up to a set
 * length. isInternetAvailable asks ConnectivityManager whether the active network claims internet
 * access.
 */
package com.example.ins_padlock_full.helper

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.text.InputFilter
import android.text.Spanned

import androidx.core.app.ActivityCompat
import androidx.lifecycle.MutableLiveData

import com.example.ins_padlock_full.bluetooth.bluetoothGatt
import com.example.ins_padlock_full.bluetooth.characteristic
import com.example.ins_padlock_full.bluetooth.service

class Helper {
    companion object {
        /**
         * Shared observable flag, starting false; nothing in this file changes it.
         */
        var updateOnline = MutableLiveData(false)

        fun writeCMD(value: String, context: Context){
            // With no connection or no matching service, nothing is written and no error is
            // raised.
            service = bluetoothGatt?.getService(serviceUUID)
            if (service != null) {
                // The !! throws if the service lacks the characteristic with characteristicUUID.
                characteristic = service!!.getCharacteristic(characteristicUUID)
                val bytes = hexStringToByteArray(value)
                characteristic!!.value = bytes
                ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_CONNECT
                    )
                        bluetoothGatt?.writeCharacteristic(characteristic);
            }
        }

        fun hexStringToByteArray(hexString: String): ByteArray {
            val len = hexString.length

            if (len % 2 != 0) {
                throw IllegalArgumentException("Hex string must have an even length");
            }

            val data = ByteArray(len / 2)
            var i = 0
            while (i < len) {
                // Each character pair becomes one byte, high nibble first: for "1F", digit('1') =
                // 1 shifted left by 4 gives 16, plus 15 gives 31 = 0x1F.
                data[i / 2] = ((Character.digit(hexString[i], 16) shl 4) + Character.digit(
                    hexString[i + 1],
                    16
                )).toByte()
                i += 2
            }

            return data
        }

        class HexadecimalInputFilter(private val maxLength: Int = 8) : InputFilter {
            override fun filter(
                source: CharSequence?,
                start: Int,
                end: Int,
                dest: Spanned?,
                dstart: Int,
                dend: Int
            ): CharSequence? {
                if (source == null || source.isEmpty()) {
                    return null // Allow deletion of characters
                }

                // Length the field would have after the edit: with dest "ABCDEF" (6) and "123"
                // pasted at the end, 6 + 3 - 0 = 9, so room = 8 - (9 - 3) = 2 and only "12" is
                // kept.
                val newLength = (dest?.length ?: 0) + (end - start) - (dend - dstart)

                val builder = StringBuilder()
                for (i in start until minOf(end, maxLength)) {
                    if (isHexadecimalChar(source[i])) {
                        builder.append(source[i])
                    }
                }

                // Only what still fits in maxLength is kept. Returning an empty string rejects the
                // whole insertion when no accepted characters remain.
                val room = maxLength - (newLength - (end - start))
                return if (builder.isNotEmpty()) builder.take(maxOf(room, 0)).toString() else ""
            }

            private fun isHexadecimalChar(c: Char): Boolean {
                // '*' is accepted in addition to the hex digits.
                return (c in '0'..'9') || (c in 'A'..'F') || (c in 'a'..'f') || (c=='*')
            }
        }

        // check Internet with connectivityManager

        fun isInternetAvailable(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // With no active network, or no capabilities for it, the result is false.
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

            // Only checks that the network declares internet capability, not that it has been
            // validated.
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    }

}
