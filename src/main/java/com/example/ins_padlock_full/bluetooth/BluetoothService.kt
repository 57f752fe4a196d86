package com.example.ins_padlock_full.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.example.ins_padlock_full.helper.characteristicUUID
import com.example.ins_padlock_full.helper.serviceUUID

import java.util.UUID

/**
 * The live GATT connection, service and characteristic that Helper.writeCMD writes through.
 */
var bluetoothGatt: BluetoothGatt? = null
var service: BluetoothGattService? = null
var characteristic: BluetoothGattCharacteristic? = null

/**
 * Connection to one padlock. Every change of state and every value the padlock notifies is
 * broadcast through LocalBroadcastManager, the value as uppercase hex text in EXTRA_DATA.
 */
@SuppressLint("MissingPermission")
class BluetoothService(private val context: Context) {
    var isConnected = false
        private set

    fun connect(address: String) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        bluetoothGatt = adapter.getRemoteDevice(address)
            .connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    fun close() {
        isConnected = false
        bluetoothGatt?.close()
        bluetoothGatt = null
    }

    private fun broadcast(action: String, data: String? = null) {
        val intent = Intent(action)
        if (data != null) intent.putExtra(EXTRA_DATA, data)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                isConnected = true
                broadcast(ACTION_GATT_CONNECTED)
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                isConnected = false
                broadcast(ACTION_GATT_DISCONNECTED)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) return
            service = gatt.getService(serviceUUID)
            characteristic = service?.getCharacteristic(characteristicUUID)
            characteristic?.let { ch ->
                gatt.setCharacteristicNotification(ch, true)
                ch.getDescriptor(CLIENT_CONFIG)?.let {
                    it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    gatt.writeDescriptor(it)
                }
            }
            broadcast(ACTION_GATT_SERVICES_DISCOVERED)
        }

        @Deprecated("Called below Android 13")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic) =
            onCharacteristicChanged(gatt, ch, ch.value)

        override fun onCharacteristicChanged(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) {
            broadcast(ACTION_DATA_AVAILABLE, value.joinToString("") { "%02X".format(it) })
        }
    }

    companion object {
        const val ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
        const val ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE"
        const val EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA"
        private val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
