package com.cylenor.amanah

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.cylenor.amanah.data.preference.AppPreference
import com.cylenor.amanah.util.titleBar

/**
 * STAND-IN for the camera scanner (the camera is a device, not rebuilt here): the code a scan would read is typed
 * into `code`. "Gunakan" appends it to AppPreference "result_list", as MainActivity's scanner does, and ends this
 * screen with result code 101; the order forms then take the last entry of that list.
 */
class ScanActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        titleBar("Scan")
        val code = findViewById<EditText>(R.id.code)
        findViewById<Button>(R.id.use_code).setOnClickListener {
            if (code.text.isNotEmpty()) {
                val appPreference = AppPreference.getInstance(baseContext)!!
                val resultList = appPreference.getStringArray("result_list")
                resultList.add(code.text.toString())
                appPreference.setStringArray("result_list", resultList)
                setResult(101)
                finish()
            }
        }
    }
}
