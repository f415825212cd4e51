/*
 * Backs up the app's points to a ZIP file holding points.json and per-point photo and video files,
 * and restores them from such a file. Export builds the ZIP in a fixed cache scratch directory and
 * then streams it into a user-picked Uri. Import copies a picked Uri to a cache file, or uses the
 * legacy file in external storage, and both paths go through importFromZip. That step extracts
 * with path checks, parses the JSON, replaces every point, resets each point's database row and
 * then reattaches media by point id. Scratch files are removed in finally blocks, so they go on
 * success, failure and early return.
 */
package com.brilevik

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

class ImportExportManager(private val context: Context) {

    companion object {
        private const val TAG = "ImportExportManager"
        private const val BACKUP_FOLDER_NAME = "BrileVikBackup"
        private const val BACKUP_FILE_NAME = "mushroom_backup.zip"
        private const val POINTS_JSON_FILE = "points.json"
        private const val MEDIA_FOLDER = "media"

        /**
         * Builds a name that differs only by the current calendar day, formatted year-month-day
         * with Locale.US so the digits stay ASCII whatever the device locale; two exports on the
         * same day get the same suggestion.
         */
        fun suggestedBackupFileName(): String {
            val stamp = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            return "mushroom_backup_$stamp.zip"
        }
    }

    /**
     * Outcome of an export: filePath holds the ZIP's absolute path from buildBackupZip, which
     * exportToUri replaces with the destination's last path segment; totalSize is the ZIP length
     * in bytes.
     */
    data class ExportResult(
        val success: Boolean,
        val filePath: String? = null,
        val totalSize: Long = 0,
        val pointsCount: Int = 0,
        val mediaFilesCount: Int = 0,
        val errorMessage: String? = null
    )

    /**
     * Outcome of an import; the counts stay 0 whenever success is false.
     */
    data class ImportResult(
        val success: Boolean,
        val pointsImported: Int = 0,
        val mediaImported: Int = 0,
        val errorMessage: String? = null
    )

    /** Export data and write the resulting ZIP directly into the user-picked file. */
    fun exportToUri(uri: Uri): ExportResult {
        /**
         * Clears anything left by an earlier run before building, so the temporary ZIP never mixes
         * with stale files.
         */
        val work = File(context.cacheDir, "export_work").apply {
            deleteRecursively()
            mkdirs()
        }
        return try {
            val tempZip = File(work, BACKUP_FILE_NAME)
            val result = buildBackupZip(tempZip)
            // The ZIP is only written to the destination once it is fully built, so a failed build
            // leaves the picked file untouched.
            if (!result.success) return result

            // Mode "wt" truncates the target, so a shorter backup does not leave trailing bytes
            // from an older, longer file.
            val out = context.contentResolver.openOutputStream(uri, "wt")
                ?: return ExportResult(false, errorMessage = "Cannot open destination")
            out.use { o -> tempZip.inputStream().use { it.copyTo(o, 256 * 1024) } }

            Log.i(TAG, "Export to $uri: ${result.pointsCount} points, ${result.mediaFilesCount} media")
            result.copy(filePath = uri.lastPathSegment ?: uri.toString())
        } catch (e: Exception) {
            Log.e(TAG, "Export failed", e)
            ExportResult(false, errorMessage = e.message ?: "Unknown error")
        } finally {
            // Runs on the early returns above too, so the temporary ZIP is always removed.
            work.deleteRecursively()
        }
    }

    /** Import from a user-picked ZIP. */
    fun importFromUri(uri: Uri): ImportResult {
        // The millisecond timestamp keeps this copy apart from the fixed-name import_work
        // directory used by importFromZip.
        val tempZip = File(context.cacheDir, "import_${System.currentTimeMillis()}.zip")
        return try {
            // A null stream from the resolver is reported as a missing backup; the picked content
            // is copied locally because extraction reads from a File.
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(tempZip).use { out -> input.copyTo(out, 256 * 1024) }
            } ?: return ImportResult(false, errorMessage = context.getString(R.string.no_backup_found))
            importFromZip(tempZip)
        } catch (e: Exception) {
            Log.e(TAG, "Import from uri failed", e)
            ImportResult(false, errorMessage = e.message ?: "Unknown error")
        } finally {
            tempZip.delete()
        }
    }

    /** Import from the legacy backup location in the app's external files directory. */
    fun importData(): ImportResult {
        val backupFile = getLegacyBackupFile()
        if (!backupFile.exists()) {
            return ImportResult(false, errorMessage = context.getString(R.string.no_backup_found))
        }
        return importFromZip(backupFile)
    }

    fun hasLegacyBackup(): Boolean = getLegacyBackupFile().exists()

    // --- internals ---------------------------------------------------------

    private fun importFromZip(backupFile: File): ImportResult {
        val work = File(context.cacheDir, "import_work").apply {
            deleteRecursively()
            mkdirs()
        }
        try {
            unzipBackup(backupFile, work)

            val pointsFile = File(work, POINTS_JSON_FILE)
            // A ZIP without points.json is treated as corrupted rather than as an empty backup.
            if (!pointsFile.exists()) {
                return ImportResult(false, errorMessage = context.getString(R.string.backup_corrupted))
            }
            val parsed = parsePointsJson(pointsFile.readText())
            // An empty list covers both an empty array and any parse error, so neither can wipe
            // the existing points.
            if (parsed.isEmpty()) {
                return ImportResult(false, errorMessage = context.getString(R.string.backup_corrupted))
            }

            val points = parsed.map { it.point }
            // Nothing in the database is touched if replacing the point list fails.
            if (!PointManager.replaceAllPoints(context, points)) {
                return ImportResult(false, errorMessage = context.getString(R.string.storage_write_error))
            }

            val db = PointDBHelper(context)
            parsed.forEach { entry ->
                PointManager.deletePointExtras(context, entry.point.id)
                db.savePointData(PointData(entry.point.id.toString(), entry.point.name, entry.comment, null, null))
            }

            // The count is of media files actually copied; entries with no matching point id are
            // ignored.
            val mediaCount = restoreMediaFiles(File(work, MEDIA_FOLDER), points).size
            Log.i(TAG, "Import successful: ${points.size} points, $mediaCount media files")
            return ImportResult(true, points.size, mediaCount)
        } catch (e: Exception) {
            Log.e(TAG, "Import failed", e)
            return ImportResult(false, errorMessage = e.message ?: "Unknown error")
        } finally {
            work.deleteRecursively()
        }
    }

    private fun buildBackupZip(backupFile: File): ExportResult {
        // Refuses to export when there are no points, so a backup always has at least one point,
        // matching the import rule that rejects an empty list.
        val points = PointManager.getPoints()
        if (points.isEmpty()) {
            return ExportResult(false, errorMessage = context.getString(R.string.no_data_to_export))
        }
        val db = PointDBHelper(context)
        backupFile.parentFile?.mkdirs()

        var mediaFilesCount = 0
        ZipOutputStream(BufferedOutputStream(FileOutputStream(backupFile))).use { zos ->
            // points.json
            zos.putNextEntry(ZipEntry(POINTS_JSON_FILE))
            zos.write(createPointsJson(points, db).toByteArray(Charsets.UTF_8))
            zos.closeEntry()

            // media files
            points.forEach { point ->
                val data = db.getPointData(point.id.toString())
                // Entry names are derived from the point id, not from the stored path; for
                // example, point 42 gives media/photo_42.jpg and media/video_42.mp4, which is
                // exactly what restoreMediaFiles looks up.
                val media = listOf(
                    Pair(data?.photoPath, "photo_${point.id}.jpg"),
                    Pair(data?.videoPath, "video_${point.id}.mp4")
                )
                media.forEach { (mediaPath, entryName) ->
                    if (!mediaPath.isNullOrEmpty()) {
                        val pathFile = File(mediaPath)
                        // A recorded path whose file is gone is logged and skipped, and it is not
                        // counted.
                        if (pathFile.exists()) {
                            zos.putNextEntry(ZipEntry("$MEDIA_FOLDER/$entryName"))
                            pathFile.inputStream().use { it.copyTo(zos, 256 * 1024) }
                            zos.closeEntry()
                            mediaFilesCount++
                        } else {
                            Log.w(TAG, "Media file not found: $mediaPath")
                        }
                    }
                }
            }
        }
        // The length is read after use has closed the stream, so it reflects the finished ZIP.
        return ExportResult(true, backupFile.absolutePath, backupFile.length(), points.size, mediaFilesCount)
    }

    /**
     * photoPath and videoPath record device-local paths; import ignores them and finds media by
     * id. hasPhoto and hasVideo are only present when true.
     */
    private fun createPointsJson(points: List<MushroomPoint>, dbHelper: PointDBHelper): String {
        val jsonArray = JSONArray()
        points.forEach { point ->
            val pointData = dbHelper.getPointData(point.id.toString())
            val jsonObject = JSONObject().apply {
                put("id", point.id)
                put("name", point.name)
                put("latitude", point.latitude)
                put("longitude", point.longitude)
                put("createdAt", point.createdAt)
                put("comment", pointData?.comment ?: "")
                put("photoPath", pointData?.photoPath ?: "")
                put("videoPath", pointData?.videoPath ?: "")
                if (!pointData?.photoPath.isNullOrEmpty()) put("hasPhoto", true)
                if (!pointData?.videoPath.isNullOrEmpty()) put("hasVideo", true)
            }
            jsonArray.put(jsonObject)
        }
        return jsonArray.toString()
    }

    /**
     * Pairs a parsed point with its comment, which is stored in the point database rather than on
     * MushroomPoint.
     */
    private data class ParsedPoint(val point: MushroomPoint, val comment: String)

    /**
     * All or nothing: one entry missing id, name, latitude or longitude throws, and the whole file
     * yields an empty list.
     */
    private fun parsePointsJson(jsonString: String): List<ParsedPoint> {
        return try {
            val jsonArray = JSONArray(jsonString)
            (0 until jsonArray.length()).map { index ->
                val obj = jsonArray.getJSONObject(index)
                val id = obj.getLong("id")
                val point = MushroomPoint(
                    id = id,
                    name = obj.getString("name"),
                    latitude = obj.getDouble("latitude"),
                    longitude = obj.getDouble("longitude"),
                    createdAt = obj.optLong("createdAt", id)  // Fallback to id when createdAt is missing
                )
                ParsedPoint(point, obj.optString("comment", ""))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing points JSON", e)
            emptyList()
        }
    }

    /**
     * Copies each point's media into filesDir under fixed names and returns their absolute paths.
     * Photo and video each have their own try, so one failed copy does not stop the rest;
     * overwrite replaces a file from an earlier import of the same id.
     */
    private fun restoreMediaFiles(mediaDir: File, points: List<MushroomPoint>): List<String> {
        val restoredFiles = mutableListOf<String>()
        val dbHelper = PointDBHelper(context)
        points.forEach { point ->
            val photoFile = File(mediaDir, "photo_${point.id}.jpg")
            if (photoFile.exists()) {
                try {
                    val newPhotoFile = File(context.filesDir, "point_${point.id}_hq_photo.jpg")
                    photoFile.copyTo(newPhotoFile, overwrite = true)
                    restoredFiles.add(newPhotoFile.absolutePath)
                    dbHelper.getPointData(point.id.toString())?.let {
                        dbHelper.savePointData(it.copy(photoPath = newPhotoFile.absolutePath))
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error restoring photo for point ${point.id}", e)
                }
            }
            val videoFile = File(mediaDir, "video_${point.id}.mp4")
            if (videoFile.exists()) {
                try {
                    val newVideoFile = File(context.filesDir, "point_${point.id}_video.mp4")
                    videoFile.copyTo(newVideoFile, overwrite = true)
                    restoredFiles.add(newVideoFile.absolutePath)
                    dbHelper.getPointData(point.id.toString())?.let {
                        dbHelper.savePointData(it.copy(videoPath = newVideoFile.absolutePath))
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error restoring video for point ${point.id}", e)
                }
            }
        }
        Log.d(TAG, "Total media files restored: ${restoredFiles.size}")
        return restoredFiles
    }

    private fun getLegacyBackupFile(): File {
        // Points to the legacy location, which holds a single backup under a fixed name.
        val externalDir = File(context.getExternalFilesDir(null), BACKUP_FOLDER_NAME)
        return File(externalDir, BACKUP_FILE_NAME)
    }

    /**
     * Extracts [zipFile] into [destDir] with zip-slip protection: every entry must
     * resolve to a path strictly inside [destDir], otherwise the import is rejected.
     */
    private fun unzipBackup(zipFile: File, destDir: File) {
        val destCanonical = destDir.canonicalFile
        FileInputStream(zipFile).use { fis ->
            ZipInputStream(BufferedInputStream(fis)).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    // Canonicalising resolves ".." and symlinks before the check; an entry "../x"
                    // resolves outside destDir and is rejected.
                    val outFile = File(destCanonical, entry.name).canonicalFile
                    // Appending the separator stops a sibling such as import_work2 from passing as
                    // inside import_work, and an entry that resolves to destDir itself also fails.
                    if (!outFile.path.startsWith(destCanonical.path + File.separator)) {
                        throw SecurityException("Bad zip entry: ${entry.name}")
                    }
                    if (entry.isDirectory) {
                        outFile.mkdirs()
                    } else {
                        // Files can appear without a directory entry before them, so parents are
                        // created for each file.
                        outFile.parentFile?.mkdirs()
                        FileOutputStream(outFile).use { fos -> zis.copyTo(fos) }
                    }
                    zis.closeEntry()
                    entry = zis.nextEntry
                }
            }
        }
    }

    /**
     * Uses integer division, so values round down: 1536 bytes gives "1 KB" and 1048575 gives "1023
     * KB".
     */
    private fun formatFileSize(size: Long): String = when {
        size < 1024 -> "$size B"
        size < 1024 * 1024 -> "${size / 1024} KB"
        else -> "${size / (1024 * 1024)} MB"
    }
}
