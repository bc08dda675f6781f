package com.lib.ekyc.presentation.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.File
import java.io.FileOutputStream

/**
 * Stand-in for a camera capture (the camera is a device): a placeholder photo, one solid shape in colour on grey,
 * saved as folder/name in the app's cache (JPEG when name ends in .jpg, else PNG). Returns the file.
 */
fun capturePlaceholder(context: Context, folder: String, name: String, colour: Int): File {
    val bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.LTGRAY)
    Canvas(bitmap).drawCircle(240f, 280f, 160f, Paint().apply { color = colour })
    val file = File(File(context.cacheDir, folder).apply { mkdirs() }, name)
    val format = if (name.endsWith(".jpg")) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
    FileOutputStream(file).use { bitmap.compress(format, 100, it) }
    return file
}
