/*
 * Runs the supplied import action on the manager and returns its result unchanged.
 */
package com.brilevik

suspend fun MainActivity.performImportResult(
    action: (ImportExportManager) -> ImportExportManager.ImportResult,
    importExportManager: ImportExportManager,
): ImportExportManager.ImportResult {
    return action(importExportManager)
}
