/*
 * Imports an offline map from a picked URI, then offers to show it on success, toasts the error on
 * failure and ignores cancellation.
 */
package com.brilevik

import android.net.Uri
import android.widget.Toast

suspend fun MainActivity.importOfflineMap(uri: Uri) {
    // For example, a path ending in norway.map gives the name "norway"; a URI with no path segment
    // falls back to "map".
    val defaultName = uri.lastPathSegment?.substringAfterLast('/')?.substringBeforeLast('.')
        ?: "map"
    val result = OfflineMapManager.importFromUri(applicationContext, uri, defaultName)
    when (result) {
        is OfflineMapManager.DownloadResult.Success -> offerToShowOfflineMap(result.sizeMb)
        is OfflineMapManager.DownloadResult.Error -> Toast.makeText(
            this,
            getString(R.string.offline_map_error, result.message),
            Toast.LENGTH_LONG,
        ).show()
        is OfflineMapManager.DownloadResult.Cancelled -> Unit
    }
}
