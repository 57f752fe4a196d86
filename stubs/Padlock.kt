// Stand-in for the padlock (a device), under Robolectric: it shows up in the BLE scan under its
// serial number, takes the GATT connection, holds the padlock's service and characteristic, and
// answers every frame the pages write with the reply they parse, computed from a small state.
package stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import com.example.ins_padlock_full.helper.Helper
import com.example.ins_padlock_full.helper.characteristicUUID
import com.example.ins_padlock_full.helper.serviceUUID
import java.util.Collections
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class Padlock(val serial: String = "SN00000001", val address: String = "C0:FF:EE:00:00:01") {
    /** 0 unlocked, 1 locked, 2 locked in LockOut mode. */
    var lock = 0
    /** 0 in, 1 out, 2 cut. */
    var cable = 0
    val lockoutUsers = mutableListOf<String>()
    var standby = false
    var pin = "000000"
    var lorawanJoined = true
    var batteryUsed = 27
    var sealDefault = false
    var tamper = false
    var bleSecurity = true
    /** Every frame written to the padlock, as hex text. */
    val frames: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private val main = Handler(Looper.getMainLooper())
    private val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
    private val device = adapter.getRemoteDevice(address)
    private val characteristic = BluetoothGattCharacteristic(characteristicUUID,
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_WRITE)
    private val service = BluetoothGattService(serviceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null

    init {
        service.addCharacteristic(characteristic)
        shadowOf(device).setName(serial)
        shadowOf(device).setGattConnectionInterceptor { connection ->
            gatt = connection
            shadowOf(connection).addDiscoverableService(service)
            shadowOf(connection).allowCharacteristicNotification(characteristic)
            main.post {
                val callback = shadowOf(connection).gattCallback
                app = callback
                shadowOf(connection).setGattCallback(Link(callback))
                shadowOf(connection).notifyConnection(address)
            }
        }
        val result = ScanResult(device, null, -50, 0L)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(result)
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** The padlock's side of the link: hands the app its events and answers each frame written. */
    private inner class Link(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(gatt, status, newState)

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            app.onCharacteristicWrite(gatt, ch, status)
            val frame = ch.value.joinToString("") { "%02X".format(it) }
            frames.add(frame)
            synchronized(this@Padlock) { reply(frame) }?.let { main.post { notify(it) } }
        }
    }

    /** Sends a value to the app as a notification of the characteristic. */
    fun notify(hex: String) {
        val bytes = Helper.hexStringToByteArray(hex)
        characteristic.value = bytes
        app!!.onCharacteristicChanged(gatt!!, characteristic, bytes)
    }

    /** The padlock goes out of range. */
    fun disconnect() = shadowOf(gatt).notifyDisconnection(address)

    private fun state() = "%04X".format(lock or (cable shl 2))

    private fun reply(frame: String): String? = when {
        frame == "03018702" -> "8301" + state()
        frame == "030287029B1F" -> "8302" + "0000" + state() + "0000" +
            "%02X".format((if (lock == 2) 0x80 else 0) or lockoutUsers.size) + lockoutUsers.joinToString("").padEnd(60, '0')
        frame == "0305700303025F0188026E0C" -> status()
        frame.startsWith("34FF") -> "B4FF" + lockReply(frame.substring(4, 8), frame.substring(16, 18))
        frame.startsWith("35FF") -> "B5FF" + unlockReply(frame.substring(4, 8), frame.substring(16, 18), frame.takeLast(2))
        frame.startsWith("04027003") -> { pin = frame.substring(8, 14); "840200" }
        frame == "3304018802FFFF" -> "B3840188" + if (standby) "88FF" else "8800"
        else -> null
    }

    /** Lock type 41 is a normal lock, 42 a LockOut lock. */
    private fun lockReply(user: String, type: String): String {
        val code = when {
            standby -> "FA"
            cable == 2 -> "05"
            type == "42" && cable != 0 -> "16"
            type == "42" && lock == 2 && lockoutUsers.size == 15 -> "14"
            type == "42" && lock != 1 -> {
                val again = lock == 2
                if (user !in lockoutUsers) lockoutUsers.add(user)
                lock = 2
                return user + (if (again) "12" else "00") + "07"
            }
            lock == 2 -> "13"
            lock == 1 -> if (cable == 0) "00" else "01"
            else -> { lock = 1; "07" }
        }
        return user + "00" + code
    }

    /** Unlock type 40 is a user unlock, 43 a supervisor unlock; delay is the auto relock in 2 s steps. */
    private fun unlockReply(user: String, type: String, delay: String): String {
        val code = when {
            standby -> "FA"
            lock == 0 -> "01"
            lock == 2 && type != "43" && user !in lockoutUsers -> "13"
            lock == 2 && type != "43" && lockoutUsers.size > 1 -> {
                lockoutUsers.remove(user)
                return user + "12" + "%02X".format(lockoutUsers.size)
            }
            else -> {
                lockoutUsers.clear()
                lock = 0
                val seconds = delay.toInt(16) * 2
                if (seconds > 0) main.postDelayed({ synchronized(this) { if (lock == 0) lock = 1 } }, seconds * 1000L)
                "07"
            }
        }
        return user + "00" + code
    }

    /** The 8305 reply: the fields that the status page reads, at their places. */
    private fun status(): String {
        val tag = (if (sealDefault) 0x100 else 0) or (if (tamper) 0x2000 else 0)
        return "8305" + "0".repeat(14) + "%04X".format(if (lorawanJoined) 0x4000 else 0) + "0000" +
            "%02X".format(batteryUsed) + "%04X".format(tag) + "0000" + "0".repeat(10) +
            "%02X".format(if (bleSecurity) 0x04 else 0) + "0".repeat(12)
    }
}
