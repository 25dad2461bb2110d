/*
 * An ImageView that shows an image from local storage, scaled and cropped to its own size and
 * optionally masked to a circle. If the file is absent, it downloads the file from a remote
 * archive on a background coroutine, saves it, and retries on the main thread. load records what
 * to show and draws at once if a size is already known; otherwise the first onSizeChanged draws
 * it. Both paths go through setImageBitmapFromFile, which hands the scaling, cropping and masking
 * to the top-level getResizedBitmap.
 */
package com.briravik.otr_kotlin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.widget.ImageView

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OtrImageView : ImageView {
    var imageFilename : String? = null
    var circular = false
    var anchorToTop = true
    /**
     * These stay zero until the first onSizeChanged, and load treats zero as an unknown size.
     */
    var lastKnownWidth = 0
    var lastKnownHeight = 0

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Stores the settings that onSizeChanged reads. Calling it before layout only records them.
     */
    fun load(imageFilename: String, circular: Boolean, anchorToTop: Boolean) {
        this.imageFilename = imageFilename
        this.circular = circular
        this.anchorToTop = anchorToTop

        // honor the last known width/height so the image is loaded at the current size
        if (lastKnownWidth != 0 && lastKnownHeight != 0) {
            onSizeChanged(lastKnownWidth, lastKnownHeight, 0, 0)
        }
    }

    /**
     * Returns false without changing the current image when the file is absent, and that false
     * result is what starts a download in onSizeChanged.
     */
    fun setImageBitmapFromFile(localImageFilename: String, width: Int, height: Int) : Boolean {
        if (fileExists(context, localImageFilename)) {
            setImageBitmap(getResizedBitmap(context, localImageFilename, width, height, circular, anchorToTop))
            return true
        } else {
            return false
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The size is remembered so a later load can redraw at it without waiting for another
        // layout pass.
        lastKnownWidth = w
        lastKnownHeight = h

        // The field is copied into a local so the smart cast holds and the coroutine keeps the
        // name it started with, even if load changes the field meanwhile.
        val imageFilename = this.imageFilename
        if (imageFilename != null) {
            if (!setImageBitmapFromFile(imageFilename, w, h)) {
                log("need to download ${imageFilename}")
                // The download and the save run on the IO dispatcher, and the image is set on Main
                // afterwards.
                GlobalScope.launch(Dispatchers.IO) {
                    try {
                        var file_contents =
                            URL("https://radio-archive.example/OldTimeRadio/Downloads/Images/" + imageFilename).readBytes()
                        log("downloaded ${file_contents.size} bytes")
                        saveFile(context, imageFilename, file_contents)
                    } catch(e: Exception) {
                        log(e.toString())
                    }
                    withContext(Dispatchers.Main) {
                        // update UI, unless a later load() has given the view another image
                        if (this@OtrImageView.imageFilename == imageFilename)
                            // The retry uses the w and h captured at launch, not lastKnownWidth
                            // and lastKnownHeight as they are now.
                            setImageBitmapFromFile(imageFilename, w, h)
                    }
                }
            }
        }
    }
}

/**
 * Draws the file into a newWidth by newHeight bitmap, scaling it to cover the whole target and
 * cropping what overflows. It returns the bundled mic_128x128 drawable instead when the file is
 * missing or cannot be decoded.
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

    // newWidth and newHeight must be positive, because createBitmap rejects zero.
    val output = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // In circular mode a white disc of diameter newHeight is drawn first. SRC_IN then keeps later
    // pixels only where that disc is opaque, which leaves the corners transparent.
    if (circular) {
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = Color.WHITE
        canvas.drawCircle(newWidth / 2f, newHeight / 2f, newHeight / 2f, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    }

    // Compares the height the image would have at the full target width with the target height.
    // For example, a 200x400 image into 100x100 gives 400 * 0.5 = 200 > 100, so it is scaled to
    // 100x200 and cropped vertically.
    if (original.height * (newWidth.toFloat() / original.width) > newHeight) {
        // image is taller than the target: scale it to fill the width
        val scaledWidth = newWidth
        val scaledHeight = original.height * (scaledWidth.toFloat() / original.width)
        val resized = Bitmap.createScaledBitmap(original, scaledWidth, scaledHeight.toInt(), false)

        if (anchorToTop == true) {
            canvas.drawBitmap(resized, 0f, 0f, paint)
        } else {
            // This centers the image vertically: the negative offset hides equal strips above and
            // below.
            canvas.drawBitmap(resized, 0f, (newHeight - scaledHeight) / 2, paint)
        }
    } else {
        // image is wider than the target: scale it to fill the height
        val scaledHeight = newHeight
        // For example, 400x200 into 100x100 scales to 200x100 and is drawn at x = -50, which
        // centers it horizontally. anchorToTop has no effect in this branch.
        val scaledWidth = original.width * (scaledHeight.toFloat() / original.height)
        val resized = Bitmap.createScaledBitmap(original, scaledWidth.toInt(), scaledHeight, false)
        canvas.drawBitmap(resized, (newWidth - scaledWidth) / 2, 0f, paint)
    }

    return output
}
