/*
 * Suspending pass-through that exports to the given URI via importExportManager.
 */
package com.brilevik

import android.net.Uri

suspend fun MainActivity.performExportResult(importExportManager: ImportExportManager, uri: Uri): ImportExportManager.ExportResult {
    return importExportManager.exportToUri(uri)
}
