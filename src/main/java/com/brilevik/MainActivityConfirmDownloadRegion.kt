/*
 * Shows a confirmation dialog before an offline region download, built from the region's total
 * size, a large-file warning and any resumable partial size, and starts the download only on the
 * positive button.
 */
package com.brilevik

suspend fun MainActivity.confirmDownloadRegion(region: OfflineMapManager.Region, title: String) {
    val bytes = OfflineMapManager.regionSizeBytes(region)
    // -1 when the size is unknown
    val mb = if (bytes > 0) bytes / (1024 * 1024) else -1L
    // Whole megabytes round down, so a known size under 1 MB, such as 300 KB, gives mb = 0 and
    // uses the unknown-size wording.
    val sizeLine = if (mb > 0) {
        getString(R.string.offline_map_confirm, title, mb)
    } else {
        "$title — ${getString(R.string.offline_map_size_unknown)}"
    }
    val lines = mutableListOf(sizeLine)
    if (mb > 500) {
        lines += getString(R.string.offline_map_big_file)
    }
    val resumeMb = OfflineMapManager.partialBytes(this, region) / (1024 * 1024)
    if (resumeMb > 0) {
        lines += getString(R.string.offline_map_resume, resumeMb)
    }
    val msg = lines.joinToString("\n\n")
    appDialog(this)
        .setTitle(getString(R.string.offline_map_download))
        .setMessage(msg + "\n\n" + getString(R.string.offline_map_background_hint))
        .setPositiveButton(getString(R.string.offline_map_start_download)) { _, _ ->
            startMapDownload(region)
        }
        .setNegativeButton(getString(R.string.cancel), null)
        .show()
}
