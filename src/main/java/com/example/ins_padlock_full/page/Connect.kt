package com.example.ins_padlock_full.page

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.example.ins_padlock_full.R
import com.example.ins_padlock_full.bluetooth.BluetoothService
import com.example.ins_padlock_full.helper.Helper_val

/**
 * Lists the padlocks found by a BLE scan under their names (serial numbers); a tap connects to
 * one and opens normal_lock once its services are discovered.
 */
@SuppressLint("MissingPermission")
class Connect : AppCompatActivity() {
    companion object {
        /** The live connection; after close() it stays here with isConnected false. */
        var bluetoothService: BluetoothService? = null
    }

    private val deviceNames = mutableListOf<String>()
    private val deviceAddresses = mutableListOf<String>()
    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var refresh: Button
    private var scanning = false
    private val bluetoothAdapter: BluetoothAdapter
        get() = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private val enableBluetooth = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            Toast.makeText(this, R.string.bluetooth_enabled, Toast.LENGTH_SHORT).show()
            startScan()
        } else {
            Toast.makeText(this, R.string.bluetooth_cancelled, Toast.LENGTH_SHORT).show()
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val name = result.device.name ?: result.scanRecord?.deviceName ?: return
            if (result.device.address in deviceAddresses) return
            deviceNames.add(name)
            deviceAddresses.add(result.device.address)
            adapter.notifyDataSetChanged()
        }
    }

    private val gattUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            startActivity(Intent(this@Connect, normal_lock::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_page)
        adapter = ArrayAdapter(this, R.layout.list_device, R.id.textViewItem, deviceNames)
        val list = findViewById<ListView>(R.id.selectDeviceList)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            stopScan()
            Helper_val.deviceName = deviceNames[position]
            Helper_val.deviceAddress = deviceAddresses[position]
            Helper_val.need_rtc = true
            bluetoothService?.close()
            bluetoothService = BluetoothService(applicationContext).also { it.connect(deviceAddresses[position]) }
        }
        refresh = findViewById(R.id.selectDeviceRefresh)
        refresh.setOnClickListener { if (scanning) stopScan() else startScan() }
        LocalBroadcastManager.getInstance(this).registerReceiver(
            gattUpdateReceiver, IntentFilter(BluetoothService.ACTION_GATT_SERVICES_DISCOVERED))
        // Asks once for what is missing; onResume then scans only when nothing is.
        startScan()
    }

    override fun onResume() {
        super.onResume()
        if (hasPermissions() && bluetoothAdapter.isEnabled) startScan()
    }

    override fun onPause() {
        super.onPause()
        stopScan()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            startScan()
        } else {
            Toast.makeText(this, R.string.need_bluetooth, Toast.LENGTH_LONG).show()
        }
    }

    private fun hasPermissions() = permissions.all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    private fun startScan() {
        if (!hasPermissions()) {
            ActivityCompat.requestPermissions(this, permissions, 1)
            return
        }
        if (!bluetoothAdapter.isEnabled) {
            enableBluetooth.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            return
        }
        if (scanning) return
        deviceNames.clear()
        deviceAddresses.clear()
        adapter.notifyDataSetChanged()
        bluetoothAdapter.bluetoothLeScanner.startScan(scanCallback)
        scanning = true
        refresh.setText(R.string.refreshListsniffingStop)
    }

    private fun stopScan() {
        if (!scanning) return
        bluetoothAdapter.bluetoothLeScanner?.stopScan(scanCallback)
        scanning = false
        refresh.setText(R.string.refreshListsniffingStart)
    }
}
