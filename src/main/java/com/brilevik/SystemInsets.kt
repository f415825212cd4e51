package com.brilevik

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** Keeps content clear of the status and navigation bars (edge-to-edge from SDK 35). */
object SystemInsets {
    fun applyToRoot(view: View) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Replaces the view's own padding. The insets are returned unconsumed, so children
            // still receive them.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
    }
}
