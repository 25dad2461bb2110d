package com.briravik.otr_kotlin

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows a locally stored image, downloading it first when it is missing.
 */
class OtrImageView : ImageView {
    var imageFilename : String? = null
    var circular = false
    var anchorToTop = true
    var lastKnownWidth = 0
    var lastKnownHeight = 0

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun load(imageFilename: String, circular: Boolean, anchorToTop: Boolean) {
        this.imageFilename = imageFilename
        this.circular = circular
        this.anchorToTop = anchorToTop

        // honor the last known width/height so the image is loaded at the current size
        if (lastKnownWidth != 0 && lastKnownHeight != 0) {
            // A laid-out view gets no further size callback, so the load is replayed at the
            // recorded size.
            onSizeChanged(lastKnownWidth, lastKnownHeight, 0, 0)
        }
    }

    /**
     * Returns false and leaves the current image untouched when the file is not stored yet.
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
        lastKnownWidth = w
        lastKnownHeight = h

        // Copied to a local so a later load() does not change the file this download saves.
        val imageFilename = this.imageFilename
        if (imageFilename != null) {
            if (!setImageBitmapFromFile(imageFilename, w, h)) {
                log("need to download ${imageFilename}")
                // If the download fails, the retry below finds no file and leaves the image
                // unchanged.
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
                            setImageBitmapFromFile(imageFilename, w, h)
                    }
                }
            }
        }
    }
}
