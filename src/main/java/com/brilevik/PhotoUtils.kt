package com.brilevik

import android.graphics.Bitmap
import android.graphics.BitmapFactory

object PhotoUtils {
    /** Decodes the file down to about width × height; null when it cannot be read. */
    fun decodeForDisplay(path: String, width: Int, height: Int): Bitmap? {
        // The first pass reads only the image size, no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // This finds the largest power of two that keeps both sides at least the target. For
        // example, 4000×3000 for 1000×700 gives 4, which decodes to 1000×750.
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
            sample *= 2
        }
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
