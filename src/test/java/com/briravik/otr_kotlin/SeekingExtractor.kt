package com.briravik.otr_kotlin

import android.media.MediaExtractor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor

/**
 * The device's extractor as far as seeking goes: Robolectric's shadow leaves seekTo out, so this
 * one records the position sought and reports it as the sample time.
 */
@Implements(MediaExtractor::class)
class SeekingExtractor : ShadowMediaExtractor() {
    @Volatile private var position = 0L

    @Implementation
    protected fun seekTo(timeUs: Long, mode: Int) {
        position = timeUs
        seeks.add(timeUs)
    }

    @Implementation
    protected fun getSampleTime(): Long = position

    companion object {
        val seeks = java.util.Collections.synchronizedList(mutableListOf<Long>())
    }
}
