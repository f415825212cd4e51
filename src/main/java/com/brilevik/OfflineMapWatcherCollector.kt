/*
 * Flow collector that redraws the offline map dialog's status, hint and buttons for each download
 * state, and on Done closes the dialog and offers to show the finished map.
 */
package com.brilevik

import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.flow.FlowCollector

class OfflineMapWatcherCollector(
    private val dialog: AlertDialog,
    private val activity: MainActivity,
    private val status: TextView,
    private val hint: TextView,
    private val btnDownload: Button,
    private val btnPick: Button,
    private val btnDelete: Button,
) : FlowCollector<OfflineMapManager.DownloadState> {
    override suspend fun emit(value: OfflineMapManager.DownloadState) {
        renderOfflineMapDialog(status, activity, hint, btnDownload, btnPick, btnDelete, value)
        // Rendering runs first, so even the Done state is drawn before the dialog is dismissed.
        if (value is OfflineMapManager.DownloadState.Done) {
            dialog.dismiss()
            activity.offerToShowOfflineMap(value.sizeMb)
        }
    }
}
