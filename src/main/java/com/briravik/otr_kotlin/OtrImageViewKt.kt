@file:JvmName("OtrImageViewKt")

package com.briravik.otr_kotlin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

/**
 * Falls back to the bundled mic image when the file is missing or cannot be decoded.
 */
fun getResizedBitmap(context: Context, localImageFilename: String, newWidth: Int, newHeight: Int, circular: Boolean, anchorToTop: Boolean) : Bitmap {
    if (!fileExists(context, localImageFilename)) {
        return BitmapFactory.decodeResource(context.resources, R.drawable.mic_128x128)
    }

    // load from file
    val opts = BitmapFactory.Options()
    opts.inPreferredConfig = Bitmap.Config.ARGB_8888
    var original = BitmapFactory.decodeFile(getFilePath(context, localImageFilename), opts)

    if (original == null) {
        return BitmapFactory.decodeResource(context.resources, R.drawable.mic_128x128)
    }

    val output = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    if (circular) {
        // The white circle with SRC_IN makes later draws land only inside the circle; everything
        // outside stays transparent.
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = Color.WHITE
        canvas.drawCircle(newWidth / 2f, newHeight / 2f, newHeight / 2f, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    }

    // Scales to cover the target and crops the overflow; e.g. 200x400 into 100x100 becomes
    // 100x200, drawn at y 0 or, centered, at y -50.
    if (original.height * (newWidth.toFloat() / original.width) > newHeight) {
        // image is taller than the target: scale it to fill the width
        val scaledWidth = newWidth
        val scaledHeight = original.height * (scaledWidth.toFloat() / original.width)
        val resized = Bitmap.createScaledBitmap(original, scaledWidth, scaledHeight.toInt(), false)

        if (anchorToTop == true) {
            canvas.drawBitmap(resized, 0f, 0f, paint)
        } else {
            canvas.drawBitmap(resized, 0f, (newHeight - scaledHeight) / 2, paint)
        }
    } else {
        // image is wider than the target: scale it to fill the height
        val scaledHeight = newHeight
        val scaledWidth = original.width * (scaledHeight.toFloat() / original.height)
        val resized = Bitmap.createScaledBitmap(original, scaledWidth.toInt(), scaledHeight, false)
        // Always centered horizontally; anchorToTop has no effect in this branch.
        canvas.drawBitmap(resized, (newWidth - scaledWidth) / 2, 0f, paint)
    }

    return output
}
