package com.brilevik

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment

/** The point's photo over the whole screen; a tap closes it. */
class FullscreenPhotoDialog : DialogFragment() {

    companion object {
        private const val ARG_PATH = "path"

        /**
         * The path travels in the arguments Bundle, so it survives the fragment being recreated.
         */
        fun newInstance(path: String) = FullscreenPhotoDialog().apply {
            arguments = Bundle().apply { putString(ARG_PATH, path) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The platform fullscreen theme gives the dialog the whole screen with no title bar.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The screen size bounds the decode, so a large photo is subsampled instead of loaded at
        // full size.
        val metrics = resources.displayMetrics
        return ImageView(requireContext()).apply {
            setBackgroundColor(Color.BLACK)
            scaleType = ImageView.ScaleType.FIT_CENTER
            // An unreadable file gives a null bitmap, which leaves only the black background.
            setImageBitmap(
                PhotoUtils.decodeForDisplay(requireArguments().getString(ARG_PATH)!!, metrics.widthPixels, metrics.heightPixels)
            )
            setOnClickListener { dismiss() }
        }
    }
}
