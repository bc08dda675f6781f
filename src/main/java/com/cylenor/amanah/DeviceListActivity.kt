/*
 * Lists the phone's bonded Bluetooth devices and returns the one the user taps to the calling
 * activity. onCreate fills an ArrayAdapter with one two-line entry per device, name then address,
 * and switches the loading and empty layouts. The click listener cuts the address back out of the
 * tapped row's text and returns it as the "DeviceAddress" extra with RESULT_OK. Leaving any other
 * way keeps the RESULT_CANCELED set at startup.
 */
package com.cylenor.amanah

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class DeviceListActivity : AppCompatActivity() {

    private var android_empty: LinearLayout? = null
    private var layout_loading: LinearLayout? = null

    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mPairedDevicesArrayAdapter: ArrayAdapter<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS)
        setContentView(R.layout.list_device_print)

        /*Set Toolbar*/
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.list_device_title)
        toolbar.setNavigationIcon(R.drawable.ic_back_toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        layout_loading = findViewById(R.id.layout_loading)
        android_empty = findViewById(R.id.android_empty)
        // This is the default result, so going back, pressing the toolbar arrow or a tap that
        // throws reports cancellation to the caller.
        setResult(Activity.RESULT_CANCELED)
        mPairedDevicesArrayAdapter = ArrayAdapter(this, R.layout.device_name)
        val pairedListView = findViewById<ListView>(R.id.paired_devices)
        pairedListView.setAdapter(mPairedDevicesArrayAdapter)
        pairedListView.setOnItemClickListener(mDeviceClickListener)

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val pairedDevices = mBluetoothAdapter!!.bondedDevices
        // The empty view is shown first and is hidden only when at least one bonded device was
        // listed.
        android_empty!!.visibility = View.VISIBLE
        if (pairedDevices.isNotEmpty()) {
            for (device in pairedDevices) {
                // trimIndent drops the blank first and last lines, leaving the name, a newline and
                // the address, so each row's text ends with the address that the click listener
                // slices off.
                mPairedDevicesArrayAdapter!!.add("""
                        ${Html.fromHtml("""<b><font color=#006600>${device.name}</font></b>""")}
                        ${device.address}
                        """.trimIndent())
                layout_loading!!.visibility = View.GONE
            }
            android_empty!!.visibility = View.GONE
        } else {
            layout_loading!!.visibility = View.GONE
            android_empty!!.visibility = View.VISIBLE
        }

    }

    fun refresh(v: View?) {
        // Restarts itself with the same intent, so onCreate reads the bonded devices again.
        finish()
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any Bluetooth discovery still running when the screen is destroyed.
        mBluetoothAdapter?.cancelDiscovery()
    }

    // The on-click listener for all devices in the ListViews
    private val mDeviceClickListener = AdapterView.OnItemClickListener { _, v, _, _ ->
        try {
            // Cancel discovery because it will slow down a connection
            mBluetoothAdapter!!.cancelDiscovery()

            // Get the device MAC address, which is the last 17 chars in the View
            val info = (v as TextView).text.toString()
            // A MAC address such as 00:11:22:33:44:55 is 17 characters long, so the last 17
            // characters of the row are exactly the address.
            val address = info.substring(info.length - 17)
            Log.v(TAG, "Device_Address $address")
            val bundle = Bundle()
            bundle.putString("DeviceAddress", address)

            //Create intent to start new activity
            val intent = Intent()
            intent.putExtras(bundle)

            // Set result and finish this Activity
            setResult(Activity.RESULT_OK, intent)
            // Finishing after setResult delivers the address to the caller.
            finish()
        } catch (ignored: Exception) {
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Returns true to mark the up action as handled after going back.
        super.onBackPressed()
        return true
    }

    companion object {
        protected const val TAG = "TAG"
    }
}
