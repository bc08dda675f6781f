/*
 * Shows a transaction receipt built from Intent extras, lets the user edit some of its fields, and
 * then shares or prints it. onCreate picks a layout section by the "cmd" extra, fills its views
 * with upper-cased extras and a logo loaded from a URL, and briefly shows tooltips over the
 * editable fields. The share menu item draws receiptFrame into a bitmap. saveMediaToStorage writes
 * that bitmap as a JPEG to the shared Pictures collection, and shareScreenshot sends the Uri it
 * was written to. The print item passes the "text_cetak_struk" extra on to PrintBt rather than the
 * drawn view, so edits made on screen do not reach it.
 */
package com.cylenor.amanah

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.provider.MediaStore
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.util.Tools
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Locale

class StrukActivity : AppCompatActivity() {
    var backButton: ImageView? = null
    /**
     * The view drawn into the shared image, so only what lies inside it appears in the screenshot.
     */
    private var receiptFrame: FrameLayout? = null
    var txt: TextView? = null
    private var logo: ImageView? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_struk)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        txt = findViewById(R.id.txt)
        // Clears the txt view at start; nothing else in this class writes to it.
        txt!!.text = ""
        setSupportActionBar(toolbar)
        backButton = findViewById(R.id.backButton)
        backButton!!.setOnClickListener { finish() }

        // Assigned before any menu item can be chosen, since onOptionsItemSelected dereferences it
        // with !!.
        receiptFrame = findViewById(R.id.cl)

        // Each getStringExtra(...).toString() turns a missing extra into the text "null", which
        // uppercase() then shows as "NULL"; present values are only upper-cased.
        findViewById<TextView>(R.id.tanggal).setText(intent.getStringExtra("tanggal").toString().uppercase())
        findViewById<TextView>(R.id.referensi).setText(intent.getStringExtra("referensi").toString().uppercase())
        // The "harga" extra goes into an EditText, so the user can change the total shown and
        // captured before sharing.
        findViewById<EditText>(R.id.total).setText(intent.getStringExtra("harga").toString().uppercase())

        val nama = findViewById<EditText>(R.id.nama)
        // The !! throws if the stored "fullname" value is null, which ends onCreate. The name
        // field is an EditText too, so the user may change it.
        val fullname = SharedPreferencesUtility(baseContext).getValueString("fullname")!!.uppercase()
        nama.setText(fullname)
        
        logo = findViewById(R.id.logo)
        // The three cmd checks are separate ifs on exact, case-sensitive values. Any other value
        // leaves the sections as the layout declares them and the logo unset.
        if(intent.getStringExtra("cmd").toString() == "prepaid"){
            findViewById<LinearLayout>(R.id.struk_prepaid).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.struk_postpaid).visibility = View.GONE
            // The logo file name is derived from the brand. For example, "Ab Cd:E/F" is
            // lower-cased to "ab cd:e/f", spaces become underscores and colons and slashes are
            // dropped, giving "ab_cdef.png" after the operator logo base.
            Tools.displayImageOriginal(baseContext, logo, Constants.LINK_LOGO_OPERATOR + intent.getStringExtra("brand").toString().lowercase(Locale.getDefault()).replace(" ", "_").replace(":", "").replace("/", "") + ".png")
            findViewById<TextView>(R.id.produk).setText(intent.getStringExtra("produk").toString().uppercase())
            findViewById<TextView>(R.id.brand).setText(intent.getStringExtra("brand").toString().uppercase())
            findViewById<TextView>(R.id.idpelanggan).setText(intent.getStringExtra("idpelanggan").toString().uppercase())

            // The brand must equal "PLN" exactly as received, so "pln" takes the else branch.
            if(intent.getStringExtra("brand").toString() == "PLN" && intent.getStringExtra("sn").toString().split("/").size > 4){
                findViewById<LinearLayout>(R.id.boxtoken).visibility = View.VISIBLE
                // The sn extra holds at least five "/"-separated parts here; a shorter one is shown
                // whole below. For "A/B/C/D/E", the token is A, the customer name is B and the kWh
                // amount is E. Parts C and D are not shown.
                val token = intent.getStringExtra("sn").toString().split("/")[0].uppercase()
                // The sn string is split again for each part, and each split gives the same list.
                val namapelanggan = intent.getStringExtra("sn").toString().split("/")[1].uppercase()
                val jumlahkwh = intent.getStringExtra("sn").toString().split("/")[4].uppercase()
                
                findViewById<TextView>(R.id.token).setText(token.uppercase())
                // In this branch the sn row is relabelled and shows the kWh amount instead of the
                // serial.
                findViewById<TextView>(R.id.textsn).setText("Jumlah KWH".uppercase())
                findViewById<TextView>(R.id.sn).setText(jumlahkwh.uppercase())
                findViewById<TextView>(R.id.namapelanggan).setText("NAMA".uppercase())
                findViewById<TextView>(R.id.namanya).setText(namapelanggan.uppercase())
            }else{
                findViewById<LinearLayout>(R.id.boxtoken).visibility = View.GONE
                findViewById<LinearLayout>(R.id.boxsn).visibility = View.VISIBLE
                // For every brand other than "PLN", and a PLN serial of fewer than five parts, the
                // whole sn string is shown as one value.
                findViewById<TextView>(R.id.sn).setText(intent.getStringExtra("sn").toString().uppercase())
            }
        }

        // struk_trf_bank visibility is not set here or in the prepaid branch, so it stays as the
        // layout sets it.
        if(intent.getStringExtra("cmd").toString() == "postpaid"){
            findViewById<LinearLayout>(R.id.struk_prepaid).visibility = View.GONE
            findViewById<LinearLayout>(R.id.struk_postpaid).visibility = View.VISIBLE
            Tools.displayImageOriginal(baseContext, logo, Constants.LINK_LOGO_OPERATOR + intent.getStringExtra("brand").toString().lowercase(Locale.getDefault()).replace(" ", "_").replace(":", "").replace("/", "") + ".png")
            findViewById<TextView>(R.id.nama_produk).setText(intent.getStringExtra("nama_produk").toString().uppercase())
            findViewById<TextView>(R.id.customer_no_id).setText(intent.getStringExtra("customer_no_id").toString().uppercase())
            findViewById<TextView>(R.id.customer_name).setText(intent.getStringExtra("customer_name").toString().uppercase())
            findViewById<EditText>(R.id.admin_bank_postpaid).setText(intent.getStringExtra("admin_bank").toString().uppercase())
            findViewById<TextView>(R.id.serial_number_postpaid).setText(intent.getStringExtra("serial_number").toString().uppercase())
            // The keterangan extra is parsed as HTML, so markup in it is rendered rather than
            // shown as text.
            findViewById<TextView>(R.id.keterangan).setText(Html.fromHtml(intent.getStringExtra("keterangan").toString().uppercase()))

            val simpleTooltip = SimpleTooltip.Builder(this)
                .anchorView(findViewById<TextView>(R.id.admin_bank_postpaid))
                .text("Edit nilai admin atau keterangan")
                .gravity(Gravity.START)
                .animated(true)
                .textColor(Color.WHITE)
                .dismissOnOutsideTouch(true)
                .dismissOnInsideTouch(true)
                .transparentOverlay(true)
                .build()

            // The posted dismiss runs after 3000 ms even if a touch has already closed the
            // tooltip.
            simpleTooltip.show()

            // Auto-hide the tooltip after 3 seconds
            Handler(Looper.getMainLooper()).postDelayed({
                simpleTooltip.dismiss()
            }, 3000) // 3000 milliseconds = 3 seconds
        }

        // Unlike the other two branches, this one uses the bank logo base and the "bank_code"
        // extra, cleaned the same way as brand.
        if(intent.getStringExtra("cmd").toString() == "bank"){
            findViewById<LinearLayout>(R.id.struk_trf_bank).visibility = View.VISIBLE
            Tools.displayImageOriginal(baseContext, logo, Constants.LINK_LOGO_BANK + intent.getStringExtra("bank_code").toString().lowercase(Locale.getDefault()).replace(" ", "_").replace(":", "").replace("/", "") + ".png")
            findViewById<TextView>(R.id.nama_bank).setText(intent.getStringExtra("nama_bank").toString().uppercase())
            findViewById<TextView>(R.id.rekening).setText(intent.getStringExtra("rekening").toString().uppercase())
            findViewById<TextView>(R.id.atas_nama).setText(intent.getStringExtra("atas_nama").toString().uppercase())
            findViewById<EditText>(R.id.nominal_trf).setText(intent.getStringExtra("nominal_trf").toString().uppercase())
            // The bank branch writes admin_bank into its own admin field, separate from
            // admin_bank_postpaid.
            findViewById<EditText>(R.id.admin_bank).setText(intent.getStringExtra("admin_bank").toString().uppercase())
            findViewById<TextView>(R.id.serial_number).setText(intent.getStringExtra("serial_number").toString().uppercase())
            findViewById<TextView>(R.id.h2h_name).setText(intent.getStringExtra("h2h_name").toString().uppercase())

            val simpleTooltip = SimpleTooltip.Builder(this)
                .anchorView(findViewById<TextView>(R.id.admin_bank))
                .text("Edit nilai admin atau keterangan")
                .gravity(Gravity.START)
                .animated(true)
                .textColor(Color.WHITE)
                .dismissOnOutsideTouch(true)
                .dismissOnInsideTouch(true)
                .transparentOverlay(true)
                .build()

            simpleTooltip.show()

            // Auto-hide the tooltip after 3 seconds
            Handler(Looper.getMainLooper()).postDelayed({
                simpleTooltip.dismiss()
            }, 3000) // 3000 milliseconds = 3 seconds
        }
        


        // The name and total tooltips are shown for every cmd. With postpaid or bank, three
        // tooltips therefore appear at once, each closed by its own 3-second timer.
        val nameTooltip = SimpleTooltip.Builder(this)
            .anchorView(findViewById<View>(R.id.line_title))
            .text("klik untuk edit nama")
            .gravity(Gravity.BOTTOM)
            .animated(true)
            .textColor(Color.WHITE)
            .dismissOnOutsideTouch(true)
            .dismissOnInsideTouch(true)
            .transparentOverlay(true)
            .build()

        nameTooltip.show()
        Handler(Looper.getMainLooper()).postDelayed({
            nameTooltip.dismiss()
        }, 3000) // 3000 milliseconds = 3 seconds

        val totalTooltip = SimpleTooltip.Builder(this)
            .anchorView(findViewById<TextView>(R.id.txt_total))
            .text("klik untuk edit nilai total")
            .gravity(Gravity.START)
            .animated(true)
            .textColor(Color.WHITE)
            .dismissOnOutsideTouch(true)
            .dismissOnInsideTouch(true)
            .transparentOverlay(true)
            .build()

        totalTooltip.show()
        Handler(Looper.getMainLooper()).postDelayed({
            totalTooltip.dismiss()
        }, 3000) // 3000 milliseconds = 3 seconds

        
        // The request is asynchronous and onCreate goes on without its result. When the permission
        // is not granted, a later save before Q finds no writable file.
        ActivityCompat.requestPermissions(this, arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ), 0)

        // A VmPolicy built with no options replaces the current one. File Uris, such as the one
        // shareScreenshot gets before Q, are then not stopped by StrictMode's file-Uri-exposure
        // check.
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())

    }

    private fun shareScreenshot(uri: Uri) {
        // From Q on this is the MediaStore content Uri. Before Q it is a plain file Uri, and
        // receiving apps must be able to read the path directly.
        val share = Intent()
        share.action = Intent.ACTION_SEND
        share.type = "image/*"
        share.putExtra(Intent.EXTRA_SUBJECT, "")
        // The shared text and the chooser title are the same string, built from the
        // "nama_perusahaan" preference.
        share.putExtra(Intent.EXTRA_TEXT, "Struk Transaksi "+ SharedPreferencesUtility(baseContext).getValueString("nama_perusahaan"))
        share.putExtra(Intent.EXTRA_STREAM, uri) // Provide the URI here
        startActivity(Intent.createChooser(share, "Struk Transaksi "+ SharedPreferencesUtility(baseContext).getValueString("nama_perusahaan")))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.menu_struk, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_share -> {
                // When no bitmap can be made, nothing is saved or shared, and the item still
                // counts as handled.
                val bitmap: Bitmap? = getScreenShotFromView(receiptFrame!!)
                if (bitmap != null) {
                    saveMediaToStorage(bitmap)
                }
                return true
            }
            R.id.print -> {
                val printBt = Intent(baseContext, PrintBt::class.java)
                // addFlags returns the same Intent, so intent and printBt are one object. The
                // local name hides the Activity's intent, hence this.intent on the next line.
                val intent = printBt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // A missing extra is sent as the text "NULL".
                val teks = this.intent.getStringExtra("text_cetak_struk").toString().uppercase()
                startActivity(intent.putExtra("text_cetak_struk", teks))
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    // Method to capture screenshot from a view
    private fun getScreenShotFromView(v: View): Bitmap? {
        var screenshot: Bitmap? = null
        try {
            // The view's measured size is used, so the view must have been laid out. A width or
            // height of 0 makes createBitmap throw, which is caught and logged, and null is
            // returned.
            screenshot = Bitmap.createBitmap(v.measuredWidth, v.measuredHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(screenshot)
            // draw() renders the view and its children onto the bitmap, including the EditText
            // values as they stand at this moment.
            v.draw(canvas)
        } catch (e: Exception) {
            Log.e("GFG", "Failed to capture screenshot because:" + e.message)
        }
        return screenshot
    }

    // Method for saving screenshot to external directory
    private fun saveMediaToStorage(bitmap: Bitmap) {
        // The file is named by the current time in milliseconds, so each save gets a new name
        // unless two happen within one millisecond.
        val filename = "${System.currentTimeMillis()}.jpg"
        var fos: OutputStream? = null
        // The Uri the image is written to, which is the one shared.
        var uri: Uri? = null
        // From Q the image goes through MediaStore with no direct path. Earlier versions write a
        // File in the public Pictures folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentResolver?.also { resolver ->
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)

                }
                // insert() may return null, in which case fos stays null and nothing is written or
                // shared.
                val imageUri: Uri? = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                fos = imageUri?.let { resolver.openOutputStream(it) }
                uri = imageUri
            }
        } else {
            val imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val image = File(imagesDir, filename)
            // Without the permission the file cannot be opened, so fos stays null as above.
            fos = try { FileOutputStream(image) } catch (e: FileNotFoundException) { null }
            uri = Uri.fromFile(image)
        }
        fos?.use {
            // Quality 100 is the highest JPEG setting. use closes the stream after compress, and
            // the toast is shown inside it.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            Toast.makeText(this, "Struk berhasil di simpan ke galeri", Toast.LENGTH_SHORT).show()
        }

        // The image is shared only once written, through the Uri it was written to.
        if (fos != null) {
            // fos is non-null only where uri was set in the same branch, so the !! on uri does not
            // throw here.
            shareScreenshot(uri!!)
        }
    }
}
