package com.brilevik

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service running OfflineMapManager.downloadRegion and publishing its progress in
 * OfflineMapManager.downloadState. Cancelling keeps the .part file for a later resume.
 */
class MapDownloadService : Service() {

    companion object {
        private const val NOTIFICATION_ID = 3
        private const val EXTRA_REGION = "region"

        /**
         * Only the region id goes in the extra. onStartCommand looks the region up again.
         */
        fun start(context: Context, region: OfflineMapManager.Region) {
            ContextCompat.startForegroundService(
                context, Intent(context, MapDownloadService::class.java).putExtra(EXTRA_REGION, region.id)
            )
        }

        /**
         * Stopping the service runs onDestroy, which marks the download Cancelled and cancels it.
         */
        fun cancel(context: Context) {
            context.stopService(Intent(context, MapDownloadService::class.java))
        }
    }

    /**
     * Main dispatcher, so state updates and stopSelf run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var download: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val region = intent?.getStringExtra(EXTRA_REGION)?.let { OfflineMapManager.regionById(it) }
        // A missing or unknown region, or a download still running, leaves the start ignored. Only
        // one download runs at a time.
        if (region == null || download?.isActive == true) return START_NOT_STICKY
        // A Russian locale gets the Russian title. Every other language gets the English one.
        val title = if (Locale.getDefault().language == "ru") region.titleRu else region.titleEn
        startForegroundWithNotification(NOTIFICATION_ID, "map_download", title, R.drawable.ic_map_point)
        OfflineMapManager.downloadState.value = OfflineMapManager.DownloadState.Running(title, 0)
        download = scope.launch {
            val result = OfflineMapManager.downloadRegion(applicationContext, region) { fraction ->
                if (fraction >= 0 && isActive) {
                    OfflineMapManager.downloadState.value =
                        OfflineMapManager.DownloadState.Running(title, (fraction * 100).toInt())
                }
            }
            // The final result becomes the state before the service stops itself, e.g. Success
            // with its size in MB becomes Done.
            OfflineMapManager.downloadState.value = when (result) {
                is OfflineMapManager.DownloadResult.Success -> OfflineMapManager.DownloadState.Done(result.sizeMb)
                is OfflineMapManager.DownloadResult.Error -> OfflineMapManager.DownloadState.Failed(result.message)
                is OfflineMapManager.DownloadResult.Cancelled -> OfflineMapManager.DownloadState.Cancelled
            }
            stopSelf()
        }
        // Not restarted after being killed. The download runs again only when started again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // A download still running is cancelled; its .part stays for the next attempt.
        if (download?.isActive == true) OfflineMapManager.downloadState.value = OfflineMapManager.DownloadState.Cancelled
        // Cancelling the scope cancels the download coroutine.
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
