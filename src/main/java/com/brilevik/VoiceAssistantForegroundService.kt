package com.brilevik

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat

/** Keeps the app in the foreground, with an ongoing notification, while voice guidance is on. */
class VoiceAssistantForegroundService : Service() {

    companion object {
        /**
         * Its own id, so its notification does not replace the track or download ones.
         */
        private const val NOTIFICATION_ID = 2

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, VoiceAssistantForegroundService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, VoiceAssistantForegroundService::class.java))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundWithNotification(
            NOTIFICATION_ID, "voice_assistant", getString(R.string.voice_assistant_enabled), R.drawable.ic_voice_assistant
        )
        // Not restarted if the system kills it. It runs again only after start is called.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
