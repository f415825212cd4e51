package com.brilevik

import android.view.View
import android.widget.Button
import android.widget.TextView

/**
 * Fills the offline map dialog for one download state. Buttons hidden during a download are made
 * visible again once it ends.
 */
fun renderOfflineMapDialog(
    tvStatus: TextView,
    activity: MainActivity,
    tvHint: TextView,
    btnDownload: Button,
    btnPick: Button,
    btnDelete: Button,
    state: OfflineMapManager.DownloadState,
) {
    when (state) {
        is OfflineMapManager.DownloadState.Running -> {
            // Region title, a dash, then the downloading text with the percent, e.g. 42.
            tvStatus.text = "${state.regionTitle} — " +
                activity.getString(R.string.offline_map_downloading, state.percent)
            tvHint.text = activity.getString(R.string.offline_map_background_hint)
            // While a download runs, the button cancels it.
            btnDownload.text = activity.getString(R.string.offline_map_cancel_download)
            // Picking or deleting a map is not offered while a download runs.
            btnPick.visibility = View.GONE
            btnDelete.visibility = View.GONE
        }
        else -> {
            // Done, Failed, Cancelled and Idle all show what is installed on disk now.
            val has = OfflineMapManager.hasMap(activity)
            // The label falls back to "map" when the installed map has none.
            tvStatus.text = if (has) activity.getString(
                R.string.offline_map_installed,
                OfflineMapManager.mapLabel(activity) ?: "map",
                OfflineMapManager.mapSizeMb(activity)
            ) else activity.getString(R.string.offline_map_none)
            tvHint.text = activity.getString(R.string.offline_map_hint)
            btnDownload.text = activity.getString(R.string.offline_map_download)
            btnPick.visibility = View.VISIBLE
            // Delete is shown only when a map exists.
            btnDelete.visibility = if (has) View.VISIBLE else View.GONE
        }
    }
}
