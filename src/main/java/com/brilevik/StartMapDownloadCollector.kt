/*
 * Collects download states with no dialog to update: a Done state offers to show the map, a Failed
 * state shows a long toast with its message, and every other state is ignored.
 */
package com.brilevik

import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

class StartMapDownloadCollector(
    private val activity: MainActivity,
) : FlowCollector<OfflineMapManager.DownloadState> {
    override suspend fun emit(value: OfflineMapManager.DownloadState) {
        if (value is OfflineMapManager.DownloadState.Done) {
            activity.offerToShowOfflineMap(value.sizeMb)
        } else if (value is OfflineMapManager.DownloadState.Failed) {
            Toast.makeText(
                activity,
                activity.getString(R.string.offline_map_error, value.message),
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
