package com.brilevik

import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat

/** Foreground service that records GPS fixes into TrackManager's current track. */
class TrackRecordingService : Service(), LocationListener {

    companion object {
        private const val TAG = "TrackRecordingService"
        /**
         * Differs from 2 and 3 used by the other foreground services, so the notifications do not
         * replace each other.
         */
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, TrackRecordingService::class.java))
        }

        /** Ends the recording and saves the track under its default name. */
        fun stop(context: Context) {
            // Saving and discarding happen here. onDestroy only removes the location updates.
            TrackManager.finishRecording(context, TrackManager.defaultName(context))
            context.stopService(Intent(context, TrackRecordingService::class.java))
        }

        /** Ends the recording and deletes what was recorded. */
        fun discard(context: Context) {
            TrackManager.cancelRecording(context)
            context.stopService(Intent(context, TrackRecordingService::class.java))
        }
    }

    private var locationManager: LocationManager? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Goes to the foreground first, so the startForegroundService rule is met even when
        // location permission is missing.
        startForegroundWithNotification(
            NOTIFICATION_ID, "track_recording", getString(R.string.track_notification), R.drawable.ic_map_point
        )
        // A repeated start keeps the recording in progress instead of beginning a new one.
        if (!TrackManager.isRecording) TrackManager.startRecording(this)
        // Updates are requested once per service instance. Later starts reuse them.
        if (locationManager == null) {
            try {
                val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // GPS only, at most one fix per 1000 ms and no minimum distance. Fixes arrive on
                // the main thread.
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper())
                locationManager = manager
            } catch (e: SecurityException) {
                // Without permission the service stays in the foreground but records nothing.
                Log.e(TAG, "No location permission", e)
            }
        }
        // Not restarted if the system kills it.
        return START_NOT_STICKY
    }

    override fun onLocationChanged(location: Location) {
        TrackManager.appendPoint(
            this,
            TrackManager.TrackPoint(location.latitude, location.longitude, location.time, location.accuracy, location.altitude)
        )
    }

    override fun onDestroy() {
        locationManager?.removeUpdates(this)
        locationManager = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
