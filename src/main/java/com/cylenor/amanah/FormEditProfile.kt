/*
 * Edits the user's profile: the form is prefilled from values kept in SharedPreferencesUtility,
 * and the current photo is loaded from a URL built from the stored username. Tapping the photo
 * icon checks storage permission and opens the gallery. onActivityResult halves the chosen
 * picture, rotates it by its EXIF orientation, recompresses it as JPEG, shows it and keeps it in
 * decoded. The edit button shows the progress dialog and hands the text fields, a Base64 string of
 * decoded and the dialog to postDataEditProfile.
 */
package com.cylenor.amanah

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import com.cylenor.amanah.api.Constants
import com.cylenor.amanah.app.postDataEditProfile
import com.cylenor.amanah.util.Tools
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.Objects

class FormEditProfile : AppCompatActivity() {
    var backButton: ImageView? = null
    var txt: TextView? = null
    var photo: ImageView? = null
    var fullname: AppCompatEditText? = null
    var phone: AppCompatEditText? = null
    var email: AppCompatEditText? = null
    var address: AppCompatEditText? = null
    /**
     * Holds the last JPEG bytes made, written both by onActivityResult and by getStringImage.
     */
    var imageByteArray: ByteArray? = null
    /**
     * Request code passed to requestPermissions when storage access is asked for.
     */
    var permission_Read_data = 789
    /**
     * Set only by onActivityResult and read by the edit button, so it is null until a picture is
     * picked.
     */
    var decoded: Bitmap? = null
    private var pDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form_edit_profile)
        photo = findViewById(R.id.photo)
        // The photo URL is LINK_FOTO_PROFILE followed by the stored username and ".jpg".
        Tools.displayImageOriginal(baseContext, photo, Constants.LINK_FOTO_PROFILE + SharedPreferencesUtility(baseContext).getValueString("username") + ".jpg")
        fullname = findViewById<View>(R.id.fullname) as AppCompatEditText
        fullname!!.setText(SharedPreferencesUtility(baseContext).getValueString("fullname"))
        phone = findViewById<View>(R.id.phone) as AppCompatEditText
        // The phone field shows the stored "username" value.
        phone!!.setText(SharedPreferencesUtility(baseContext).getValueString("username"))
        email = findViewById<View>(R.id.email) as AppCompatEditText
        email!!.setText(SharedPreferencesUtility(baseContext).getValueString("email"))
        address = findViewById<View>(R.id.address) as AppCompatEditText
        address!!.setText(SharedPreferencesUtility(baseContext).getValueString("address"))
        initToolbar()
        initpDialog()
        val editPhoto = findViewById<View>(R.id.editfoto) as ImageView
        editPhoto.setOnClickListener { selectImage() }
        val editButton = findViewById<View>(R.id.edit) as Button
        editButton.setOnClickListener {
            showpDialog()
            val datafullname = fullname!!.text.toString()
            val dataemail = email!!.text.toString()
            val dataaddress = address!!.text.toString()
            // decoded is assigned only in onActivityResult; without a photo picked during this
            // activity's life an empty image is sent, and only the text is saved.
            val image = decoded?.let { getStringImage(it) } ?: ""
            // Sends the text exactly as typed together with the image string, and hands over
            // pDialog, which was shown just above.
            postDataEditProfile(baseContext, pDialog!!, datafullname, dataemail, dataaddress, image)
        }
    }

    protected fun initpDialog() {
        // Not cancelable, so the user can't dismiss it while the request runs.
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog!!.setMessage(getString(R.string.msg_loading))
        pDialog!!.setCancelable(false)
    }

    protected fun showpDialog() {
        // The guard keeps repeated taps from calling show on a dialog already visible.
        if (!pDialog!!.isShowing) pDialog!!.show()
    }

    protected fun hidepDialog() {
        if (pDialog!!.isShowing) pDialog!!.dismiss()
    }

    private fun initToolbar() {
        txt = findViewById<View>(R.id.txt) as TextView
        txt!!.text = intent.getStringExtra("titlebar").toString()
        backButton = findViewById<View>(R.id.backButton) as ImageView
        backButton!!.setOnClickListener { finish() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        } else {
            Toast.makeText(applicationContext, item.title, Toast.LENGTH_SHORT).show()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun check_ReadStoragepermission(): Boolean {
        // Asks only when both READ_EXTERNAL_STORAGE and READ_MEDIA_IMAGES are denied, so either
        // one being granted is enough to proceed.
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
            try {
                ActivityCompat.requestPermissions(this, permissions(), permission_Read_data)
                // Returning false keeps selectImage from opening the picker on this tap, while the
                // permission dialog is up.
                return false
            } catch (e: Exception) {
                e.printStackTrace()
                // The exception is logged and then rethrown to the caller.
                throw e
            }
        }
        return true
    }

    fun permissions(): Array<String> {
        // API 33 and above asks for the media permissions, while older versions ask for external
        // storage write and read.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    private fun selectImage() {
        if (check_ReadStoragepermission()) {
            // Request code 2 is the one onActivityResult handles.
            startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2)
        }
    }

    fun getPath(contentUri: Uri?): String {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        // The uri is force-unwrapped, so a null uri throws here.
        val cursor = contentResolver.query(contentUri!!, projection, null, null, null)
        var path: String? = null
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The DATA column holds the file path; getColumnIndexOrThrow throws if the
                // provider has no such column.
                path = cursor.getString(cursor.getColumnIndexOrThrow(projection[0]))
            }
            cursor.close()
        }
        // When there is no cursor or no row, "Not found" is returned; ExifInterface then fails to
        // open it, and the IOException is caught, so the picture is not rotated.
        return path ?: "Not found"
    }

    fun getStringImage(bmp: Bitmap): String {
        val baos = ByteArrayOutputStream()
        // JPEG quality 50; Base64.DEFAULT also wraps the output with line breaks.
        bmp.compress(Bitmap.CompressFormat.JPEG, 50, baos)
        val imageBytes = baos.toByteArray()
        imageByteArray = imageBytes
        return Base64.encodeToString(imageBytes, Base64.DEFAULT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // A cancelled pick leaves the photo and decoded unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // Get the url of the image from data
            when (requestCode) {
                2 -> {
                    // intent is force-unwrapped, so RESULT_OK without an intent throws.
                    val uri: Uri? = intent!!.data
                    var imageStream: InputStream? = null
                    try {
                        // A FileNotFoundException is only logged and leaves imageStream null.
                        imageStream = Objects.requireNonNull(uri)?.run { contentResolver.openInputStream(this) }
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    }
                    // A picture that can't be opened or decoded leaves the current photo as it is.
                    val originalBM = imageStream?.use { BitmapFactory.decodeStream(it) } ?: return
                    // Both sides are halved and truncated by toInt, e.g. 4000x3000 becomes
                    // 2000x1500 and a width of 1001 becomes 500.
                    val bm = Bitmap.createScaledBitmap(originalBM, (originalBM.width * .5).toInt(), (originalBM.height * .5).toInt(), true)
                    val imagePath = getPath(uri)
                    val ei: ExifInterface
                    val matrix = Matrix()
                    // Below API N the matrix stays identity and no rotation is applied.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            // EXIF is read from the file path found by getPath, not from the uri
                            // stream.
                            ei = ExifInterface(imagePath)
                            val orientation = ei.getAttributeInt(
                                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                            // Any orientation other than the three rotations, such as a flip,
                            // leaves the matrix as identity.
                            when (orientation) {
                                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                    // The matrix rotates the scaled bitmap; for 90 or 270 degrees width and height
                    // swap, so 2000x1500 becomes 1500x2000.
                    val rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, matrix, true)
                    val stream = ByteArrayOutputStream()
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream)
                    photo!!.setImageBitmap(rotatedBitmap)
                    imageByteArray = stream.toByteArray()
                    // decoded is decoded again from the compressed bytes, so it carries the JPEG
                    // loss, and getStringImage compresses it once more at quality 50.
                    decoded = BitmapFactory.decodeStream(ByteArrayInputStream(stream.toByteArray()))
                }
            }
        }
    }
}
