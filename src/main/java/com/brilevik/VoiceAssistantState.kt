package com.brilevik

/** Snapshot of the voice assistant for saving and restoring. */
data class VoiceAssistantState(
    val isEnabled: Boolean,
    val isInitialized: Boolean,
    val hasTarget: Boolean
)
