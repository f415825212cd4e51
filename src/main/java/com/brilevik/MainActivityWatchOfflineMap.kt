/*
 * Keeps the offline map dialog in step with downloads by collecting
 * OfflineMapManager.downloadState; the call returns only when that flow completes or the coroutine
 * is cancelled.
 */
package com.brilevik

import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

suspend fun MainActivity.watchOfflineMap(
    dialog: AlertDialog,
    status: TextView,
    hint: TextView,
    btnDownload: Button,
    btnPick: Button,
    btnDelete: Button,
) {
    OfflineMapManager.downloadState.collect(
        OfflineMapWatcherCollector(dialog, this, status, hint, btnDownload, btnPick, btnDelete)
    )
}
