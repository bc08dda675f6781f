/*
 * Prints a receipt over Bluetooth as a chain of callbacks that always ends with the activity
 * finishing. onCreate checks for an adapter and for runtime permissions. pilihPrinter then asks to
 * turn Bluetooth on or opens the printer picker. onActivityResult routes those two results, and
 * cetak connects and writes on a worker thread. The adapter field is set once in onCreate, and the
 * progress dialog is created in cetak and dismissed on the UI thread after the write. Any refusal,
 * cancel or missing address finishes the activity without printing.
 */
package com.cylenor.amanah

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import es.dmoral.toasty.Toasty
import java.io.IOException
import java.util.UUID

/**
 * Prints a receipt on a Bluetooth printer. StrukActivity starts it with the receipt text in "text_cetak_struk".
 * It asks DeviceListActivity for one of the paired printers (its address comes back as "DeviceAddress"),
 * connects to it over RFCOMM (Serial Port Profile) and writes the text, then closes.
 */
class PrintBt : Activity() {
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var pDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getDefaultAdapter returns null on devices without Bluetooth, handled just below.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (mBluetoothAdapter == null) {
            Toasty.error(this, "Perangkat tidak mendukung Bluetooth", Toasty.LENGTH_SHORT, true).show()
            finish()
            return
        }
        // On recreation the flow is already under way, and its pending permission or activity
        // results arrive at the new instance, so it is not started again.
        if (savedInstanceState != null) return
        // From Android 12 the paired list, the names and the connection need BLUETOOTH_CONNECT and
        // cancelDiscovery needs BLUETOOTH_SCAN: both are asked for before the printer list opens.
        val missing = PERMISSIONS.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // Below Android 12 PERMISSIONS is empty, so this goes straight to picking a printer.
        if (missing.isEmpty()) pilihPrinter() else ActivityCompat.requestPermissions(this, missing.toTypedArray(), REQUEST_PERMISSION)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grant array comes back when the request is interrupted; it is treated as a
        // refusal, like any single denial.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            pilihPrinter()
        } else {
            Toasty.error(this, "Izin Bluetooth diperlukan untuk mencetak", Toasty.LENGTH_SHORT, true).show()
            finish()
        }
    }

    private fun pilihPrinter() {
        // The !! relies on onCreate having returned early when the adapter is null.
        if (mBluetoothAdapter!!.isEnabled) {
            startActivityForResult(Intent(this, DeviceListActivity::class.java), REQUEST_CONNECT_DEVICE)
        } else {
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the picker result carries DeviceAddress. For the enable-Bluetooth result this is
        // null and is not used.
        val address = data?.extras?.getString("DeviceAddress")
        when {
            // Checked first, so a declined enable request or a closed picker ends printing for
            // both request codes.
            resultCode != RESULT_OK -> finish()
            // Once the user turns Bluetooth on, the flow goes back to pilihPrinter, which now
            // finds it enabled and opens the picker.
            requestCode == REQUEST_ENABLE_BT -> pilihPrinter()
            requestCode == REQUEST_CONNECT_DEVICE && address != null -> cetak(address)
            else -> finish()
        }
    }

    private fun cetak(address: String) {
        // A missing extra becomes the text "null", which is what would then be printed.
        val teks = intent.getStringExtra("text_cetak_struk").toString()
        val device = mBluetoothAdapter!!.getRemoteDevice(address)
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog!!.setMessage(getString(R.string.msg_loading))
        pDialog!!.setCancelable(false)
        pDialog!!.show()
        // Connecting blocks until the printer answers, so it runs off the main thread.
        Thread {
            val berhasil = try {
                // use closes the socket when the block ends or throws, so a failed connect does
                // not leave it open.
                device.createRfcommSocketToServiceRecord(SPP_UUID).use { socket ->
                    mBluetoothAdapter!!.cancelDiscovery()
                    socket.connect()
                    // Kotlin's toByteArray encodes the text as UTF-8.
                    socket.outputStream.write(teks.toByteArray())
                    socket.outputStream.flush()
                }
                true
            } catch (e: IOException) {
                Log.e(TAG, "print failed: " + e.message)
                false
            }
            // Views and toasts must be touched on the main thread, so the result is handed back
            // there.
            runOnUiThread {
                pDialog!!.dismiss()
                if (berhasil) {
                    Toasty.success(this, "Struk berhasil dicetak", Toasty.LENGTH_SHORT, true).show()
                } else {
                    Toasty.error(this, "Gagal terhubung ke printer", Toasty.LENGTH_SHORT, true).show()
                }
                // The activity finishes after both success and failure; retrying means starting it
                // again.
                finish()
            }
        }.start()
    }

    companion object {
        private const val TAG = "PrintBt"
        /**
         * The three request codes differ, so each result callback can tell which request it
         * answers.
         */
        private const val REQUEST_CONNECT_DEVICE = 1
        private const val REQUEST_ENABLE_BT = 2
        private const val REQUEST_PERMISSION = 3
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /**
         * BLUETOOTH_CONNECT and BLUETOOTH_SCAN exist only from API 31 (S); earlier versions get
         * their Bluetooth access from install-time permissions.
         */
        private val PERMISSIONS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN) else listOf()
    }
}
