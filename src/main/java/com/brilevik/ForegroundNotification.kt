package com.brilevik

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.os.Build
import androidx.core.app.NotificationCompat

/** Puts the service in the foreground with an ongoing notification on its own channel. */
fun Service.startForegroundWithNotification(id: Int, channelId: String, title: String, icon: Int) {
    // Notification channels exist only from Android O. Creating a channel whose id already exists
    // is harmless.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW))
    }
    val notification = NotificationCompat.Builder(this, channelId)
        .setSmallIcon(icon)
        .setContentTitle(title)
        .setOngoing(true)
        .build()
    // Must follow startForegroundService within the system's time limit, or the app is stopped.
    startForeground(id, notification)
}
