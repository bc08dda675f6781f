/*
 * Runs a screen that collects identity images through capture screens from an ekyc library and
 * uploads each one as it arrives. onCreate builds the progress dialog, fills an HTML info text and
 * wires tappable containers that launch those screens; onActivityResult then receives what they
 * return. For each image result it sets the matching flag, shows the picture with a check mark,
 * re-encodes it as JPEG and passes it as Base64 to postDataKyc along with the shared dialog. The
 * Next button leads on to FormKyc.
 */
package com.cylenor.amanah

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import com.cylenor.amanah.app.postDataKyc
import com.lib.ekyc.presentation.ui.document.ExtractDocumentActivity
import com.lib.ekyc.presentation.ui.document.FotoSelfieKtpActivity
import com.lib.ekyc.presentation.ui.face.FaceDetectionActivity
import com.lib.ekyc.presentation.ui.nfc.GetDataForNFCEncryptionActivity
import com.lib.ekyc.presentation.utils.toast
import com.lib.ekyc.presentation.utils.visible

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException

class UpgradeActivity : AppCompatActivity() {

    private lateinit var context: Context
    /**
     * lateinit, so initpDialog must run before any result handler hands pDialog to postDataKyc;
     * onCreate calls it first for that reason.
     */
    private lateinit var pDialog: ProgressDialog
    lateinit var infoupgrade:TextView
    /**
     * The decoded bitmaps and byte arrays hold the latest JPEG round-trip of each image; each byte
     * array is written twice per result, last by the matching getString method.
     */
    var decodedselfie : Bitmap? = null
    var decodedktp : Bitmap? = null
    var decodedselfiektp : Bitmap? = null
    var selfieByteArray: ByteArray? = null
    var ktpByteArray: ByteArray? = null
    var selfiektpByteArray: ByteArray? = null
    /**
     * Flags are only ever set to true, never reset, so a retaken image keeps them true for the
     * life of this activity instance.
     */
    var hasSelfie = false
    var hasKtp = false
    var hasSelfieKtp = false
    lateinit var next:Button



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.upgrade_activity)
        initpDialog()
        val activity = this
        context = this

        next= findViewById(R.id.next)


        infoupgrade      = findViewById(R.id.infoupgrade)
        // The text stored under the key infoupgrade is wrapped in a full HTML document, and
        // FROM_HTML_MODE_LEGACY renders its body markup into styled text, so the stored value may
        // contain HTML tags.
        infoupgrade.setText(HtmlCompat.fromHtml( "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                "<head>\n" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\" />\n" +
                "</head><body>"+SharedPreferencesUtility(context).getValueString("infoupgrade")+"\n" +
                "</body>\n" +
                "</html>",HtmlCompat.FROM_HTML_MODE_LEGACY))


       findViewById<View>(R.id.extractDocumentContainer).setOnClickListener {
            ExtractDocumentActivity.start(activity)
        }

        next.setOnClickListener {
            // FLAG_ACTIVITY_CLEAR_TOP means that if FormKyc is already in the task, the activities
            // above it are cleared rather than a second copy being stacked.
            startActivity(Intent(baseContext, FormKyc::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }

        findViewById<View>(R.id.selfiePlusPegangKtp).setOnClickListener {
            FotoSelfieKtpActivity.start(activity)
        }

        findViewById<View>(R.id.faceDetectionContainer).setOnClickListener {
            FaceDetectionActivity.start(activity)
        }

        findViewById<View>(R.id.nfcContainer).setOnClickListener {
            GetDataForNFCEncryptionActivity.start(activity)
        }

    }

    /**
     * Non-cancelable, so a back press cannot dismiss it while an upload holds it.
     */
    protected fun initpDialog() {
        pDialog     = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog.setMessage(getString(R.string.msg_loading))
        pDialog.setCancelable(false)
    }

    /**
     * The isShowing checks let show and hide be called repeatedly without double-showing or
     * dismissing a closed dialog.
     */
    protected fun showpDialog() {
        if (!pDialog.isShowing) pDialog.show()
    }

    protected fun hidepDialog() {
        if (pDialog.isShowing) pDialog.dismiss()
    }

    /**
     * Opens path/fileName and decodes it; a null path makes File fall back to fileName alone.
     */
    fun getBitmapByPath(path: String?, fileName: String): Bitmap? {
        return try {
            FileInputStream(
                File(
                    path,
                    fileName
                )
            ).use { BitmapFactory.decodeStream(it) }
        } catch (e: FileNotFoundException) {
            // Only a missing file lands here; a file that exists but cannot be decoded still
            // returns null, from decodeStream.
            null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 10000 is handled as the selfie: the extra named image.png is read as a
        // directory and the file image.png inside it is loaded.
        if (requestCode == 10000 && resultCode == Activity.RESULT_OK) {
            hasSelfie =true


            findViewById<ImageView>(R.id.selfie).setImageBitmap(
                getBitmapByPath(data?.getStringExtra("image.png"), "image.png")

            )
            val cek1 = findViewById<ImageView>(R.id.cek1)
            cek1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.yes))

            val stream = ByteArrayOutputStream()
            // The file is read and decoded a second time here, so its content must still be
            // present after the preview above has been set.
            getBitmapByPath(data?.getStringExtra("image.png"), "image.png")!!.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            selfieByteArray = stream.toByteArray()

            val selfie = stream.toByteArray()
            decodedselfie = BitmapFactory.decodeStream(ByteArrayInputStream(selfie))

            // Only the first argument carries image data; the other image slots get the literal
            // string "null" and the remaining ones empty strings.
            postDataKyc(context, pDialog,getStringSelfie(decodedselfie!!),"null",
                "null","","","","","","","","","",""
            )


        }

        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            hasKtp =true
            // Unlike the selfie branches, the image_url extra is taken as the full file path and
            // decoded directly.
            findViewById<ImageView>(R.id.ktp).setImageBitmap(
                BitmapFactory.decodeFile(data?.getStringExtra("image_url"))
            )
            val cek2 = findViewById<ImageView>(R.id.cek2)
            cek2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.yes))
            val stream = ByteArrayOutputStream()
            //Compress quality=100 (100%) for maximum quality
            BitmapFactory.decodeFile(data?.getStringExtra("image_url")).compress(Bitmap.CompressFormat.JPEG, 100, stream)
            ktpByteArray = stream.toByteArray()

            val ktp = stream.toByteArray()
            decodedktp = BitmapFactory.decodeStream(ByteArrayInputStream(ktp))

            postDataKyc(context, pDialog,"null",getStringKtp(decodedktp!!),
                "null","","","","","","","","","",""
            )
        }

        // Request code 10004 follows the same steps as the selfie branch, but fills the selfiektp
        // view and sends its Base64 in the third slot.
        if (requestCode == 10004 && resultCode == Activity.RESULT_OK) {
            hasSelfieKtp =true
            findViewById<ImageView>(R.id.selfiektp).setImageBitmap(
                getBitmapByPath(data?.getStringExtra("image.png"), "image.png")
            )
            val cek3 = findViewById<ImageView>(R.id.cek3)
            cek3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.yes))

            val stream = ByteArrayOutputStream()
            //Compress quality=100 (100%) for maximum quality
            getBitmapByPath(data?.getStringExtra("image.png"), "image.png")!!.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            selfiektpByteArray = stream.toByteArray()

            val selfiektp = stream.toByteArray()
            decodedselfiektp = BitmapFactory.decodeStream(ByteArrayInputStream(selfiektp))

            postDataKyc(context, pDialog,"null","null",
                getStringSelfieKtp(decodedselfiektp!!),"","","","","","","","","",""
            )

        }
            if (requestCode == 10003 && resultCode == Activity.RESULT_OK) {
            // Shows the serializable results extra as text; when data or the extra is absent,
            // Kotlin's toString on null yields the word null.
            toast(data?.getSerializableExtra("results").toString(),this)
        }

        // Only the first two images (hasSelfie and hasKtp) unlock Next; hasSelfieKtp is not required. This is
        // checked after every result, so the order of arrival does not matter.
        if(hasSelfie && hasKtp){
            next.visible()
        }

    }

    /**
     * Re-compresses the bitmap at JPEG quality 100, overwrites selfieByteArray with those bytes
     * and returns them as Base64 DEFAULT, which inserts line breaks into long output.
     */
    fun getStringSelfie(bmp: Bitmap): String {
        val stream = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        selfieByteArray = stream.toByteArray()

        return Base64.encodeToString(selfieByteArray, Base64.DEFAULT)
    }

    /**
     * Same steps as getStringSelfie, writing ktpByteArray instead.
     */
    fun getStringKtp(bmp: Bitmap): String {
        val stream = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        ktpByteArray = stream.toByteArray()

        return Base64.encodeToString(ktpByteArray, Base64.DEFAULT)
    }

    /**
     * Same steps again, writing selfiektpByteArray.
     */
    fun getStringSelfieKtp(bmp: Bitmap): String {
        val stream = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        selfiektpByteArray = stream.toByteArray()

        return Base64.encodeToString(selfiektpByteArray, Base64.DEFAULT)
    }

}
