package com.cylenor.amanah

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cylenor.amanah.data.preference.AppPreference
import com.cylenor.amanah.util.titleBar
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView

/**
 * The order forms' QR scanner: the code read is appended to AppPreference "result_list", as MainActivity's scanner
 * does, and the screen ends with result code 101; the forms then take the last entry of that list.
 */
class ScanActivity : AppCompatActivity(), ZXingScannerView.ResultHandler {
    private var zXingScannerView: ZXingScannerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        titleBar("Scan")
        zXingScannerView = findViewById(R.id.scanner_view)
        // The camera starts on resume, so it starts once the permission dialog closes.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 100)
        }
    }

    override fun onResume() {
        super.onResume()
        zXingScannerView!!.setResultHandler(this)
        zXingScannerView!!.startCamera()
    }

    override fun onPause() {
        super.onPause()
        zXingScannerView!!.stopCamera()
    }

    override fun handleResult(result: Result) {
        val appPreference = AppPreference.getInstance(baseContext)!!
        val resultList = appPreference.getStringArray("result_list")
        resultList.add(result.text)
        appPreference.setStringArray("result_list", resultList)
        setResult(101)
        finish()
    }
}
