package com.brilevik

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import androidx.fragment.app.DialogFragment
import com.brilevik.databinding.DialogFullscreenVideoBinding

/** Plays the point's video over the whole screen. */
class FullscreenVideoDialog : DialogFragment() {

    /**
     * Set only between onCreateView and onDestroyView, so playback can be stopped when the view
     * goes.
     */
    private var binding: DialogFullscreenVideoBinding? = null

    companion object {
        private const val ARG_PATH = "path"

        fun newInstance(path: String) = FullscreenVideoDialog().apply {
            arguments = Bundle().apply { putString(ARG_PATH, path) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogFullscreenVideoBinding.inflate(inflater, container, false)
        this.binding = binding
        binding.fullscreenVideoView.apply {
            // Anchored to the video view so the playback controls appear over it.
            setMediaController(MediaController(requireContext()).also { it.setAnchorView(this) })
            setVideoPath(requireArguments().getString(ARG_PATH))
            // Playback starts once the file is prepared, since before that nothing is loaded.
            setOnPreparedListener { start() }
        }
        return binding.root
    }

    override fun onDestroyView() {
        // Playback is stopped before the binding is dropped, so the video does not outlive its
        // view.
        binding?.fullscreenVideoView?.stopPlayback()
        binding = null
        super.onDestroyView()
    }
}
