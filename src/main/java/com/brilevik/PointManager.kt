/*
 * Keeps mushroom points in a process-wide list and mirrors the whole list to a JSON file in app
 * storage through AtomicFile. savePoint, deletePoint, renamePoint, replaceAllPoints and
 * clearAllPoints change the list first, then call saveToFile, and restore the previous state if
 * the write fails, so memory and file stay in step. Database records, media files and preferences
 * are touched only after a successful write. Stored names take the form "base/date", split at the
 * last slash. loadFromFile has to run first, because the list starts empty and the first save
 * would overwrite the file with that empty list.
 */
package com.brilevik

import android.content.Context
import android.util.AtomicFile
import java.io.ObjectInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PointManager {
    private const val MAX_NAME_LENGTH = 40
    private const val FILENAME = "mushroom_points.json"
    private const val LEGACY_FILENAME = "mushroom_points.dat"
    /**
     * Shared by every method and never handed out directly; getPoints returns a copy.
     */
    private val points = mutableListOf<MushroomPoint>()

    // --- Get date from point name (for display only) ---

    fun getDateFromPointName(point: MushroomPoint): String {
        // Only the text after the last slash counts as the date, so "A/B/x" gives "x"; a name with
        // no slash falls back to createdAt.
        return if (point.name.contains("/")) {
            // Return date part after '/'
            point.name.substringAfterLast("/")
        } else {
            // Format date from timestamp
            formatDate(point.createdAt)
        }
    }

    // --- Add point ---
    // Name set by user. Date added automatically when saving.
    fun savePoint(context: Context, rawPoint: MushroomPoint): SavePointResult {
        // Sanitizing turns any slash into '-', so the user text can never be split into a false
        // date. The length limit applies before the date suffix, so a stored name can be longer
        // than 40.
        val point = rawPoint.copy(name = sanitizeName(rawPoint.name))
        // Check name length constraint (max 40 chars)
        if (point.name.length > MAX_NAME_LENGTH) {
            return SavePointResult.Error(context.getString(R.string.name_too_long, MAX_NAME_LENGTH))
        }

        // After sanitizing the name has no slash, so the base name is the whole name. The
        // duplicate check ignores case and skips this point's own id.
        val baseName = getBaseName(point)
        if (isNameDuplicate(baseName, point.id)) {
            return SavePointResult.Error(context.getString(R.string.duplicate_name, baseName))
        }

        val newPoint = addDateTimeToPointName(point)
        points.add(newPoint)
        // Removing the point again on a failed write keeps the list equal to what is on disk.
        if (!saveToFile(context)) {
            points.remove(newPoint)
            return SavePointResult.Error(context.getString(R.string.storage_write_error))
        }

        // Save extended data to the database
        val db = PointDBHelper(context)
        // A database record keyed by the id as a string is created only once the file holds the
        // point.
        db.savePointData(PointData(newPoint.id.toString(), newPoint.name, "", null))

        return SavePointResult.Success(newPoint)
    }

    fun getPoints(): List<MushroomPoint> {
        return points.toList()
    }

    fun getPointById(id: Long): MushroomPoint? {
        return points.find { it.id == id }
    }

    fun deletePoint(context: Context, point: MushroomPoint): Boolean {
        // Points are matched by id rather than by equality, so a caller's copy with an outdated
        // name still finds its entry.
        val index = points.indexOfFirst { it.id == point.id }
        if (index == -1) return false
        val removed = points.removeAt(index)
        if (!saveToFile(context)) {
            // The point goes back in at its old index, so the order matches the file again.
            points.add(index, removed)
            return false
        }
        // Extras are removed only after the file no longer lists the point, so a failed write
        // leaves them in place.
        deletePointExtras(context, point.id)
        return true
    }

    fun deletePointExtras(context: Context, pointId: Long) {
        val db = PointDBHelper(context)
        // Empty media paths are skipped. A failed delete is only logged and does not stop the
        // other deletions or the database cleanup.
        db.getPointData(pointId.toString())?.let { data ->
            listOfNotNull(data.photoPath, data.videoPath)
                .filter { it.isNotEmpty() }
                .forEach { path ->
                    try {
                        java.io.File(path).delete()
                    } catch (error: Exception) {
                        android.util.Log.w("PointManager", "Cannot delete media $path", error)
                    }
                }
        }
        db.deletePointData(pointId.toString())
        // Also drops the per-point key "video_mode_<id>" from the editor preferences.
        context.getSharedPreferences("PointEditorPrefs", Context.MODE_PRIVATE)
            .edit()
            .remove("video_mode_$pointId")
            .apply()
    }

    /**
     * Unlike savePoint, renaming also rejects a name that is empty after sanitizing. The point's
     * own id is excluded from the duplicate check, so changing only the letter case passes.
     */
    fun renamePoint(context: Context, point: MushroomPoint, newBaseName: String): RenamePointResult {
        val sanitizedBaseName = sanitizeName(newBaseName)
        if (sanitizedBaseName.isEmpty()) {
            return RenamePointResult.Error(context.getString(R.string.enter_point_name))
        }
        if (sanitizedBaseName.length > MAX_NAME_LENGTH) {
            return RenamePointResult.Error(context.getString(R.string.name_too_long, MAX_NAME_LENGTH))
        }
        if (isNameDuplicate(sanitizedBaseName, point.id)) {
            return RenamePointResult.Error(context.getString(R.string.duplicate_name, sanitizedBaseName))
        }

        val index = points.indexOfFirst { it.id == point.id }
        if (index == -1) return RenamePointResult.Error(context.getString(R.string.point_not_found))

        val current = points[index]
        // The existing date part is kept: "Oak/D" renamed to "Pine" becomes "Pine/D". A name
        // without a slash gets its date from createdAt.
        val renamed = current.copy(name = "$sanitizedBaseName/${getDateFromPointName(current)}")
        points[index] = renamed
        if (!saveToFile(context)) {
            points[index] = current
            return RenamePointResult.Error(context.getString(R.string.storage_write_error))
        }

        val db = PointDBHelper(context)
        // Only an existing record is updated; no database record is created here.
        db.getPointData(point.id.toString())?.let {
            db.savePointData(it.copy(name = renamed.name))
        }
        return RenamePointResult.Success(renamed)
    }

    fun sanitizeName(raw: String): String =
        raw.replace('/', '-').trim()

    // --- Replace all points, restoring the old list if saving fails ---
    fun replaceAllPoints(context: Context, newPoints: List<MushroomPoint>): Boolean {
        try {
            android.util.Log.d("PointManager", "Replacing points: clearing ${points.size} old points, adding ${newPoints.size} new points")
            // A snapshot is taken before clearing so a failed write can put the old list back.
            val previous = points.toList()
            points.clear()
            points.addAll(newPoints)
            if (!saveToFile(context)) {
                points.clear()
                points.addAll(previous)
                return false
            }
            // Extras are deleted only for ids missing from the new list. With old ids {1,2} and
            // new ids {2,3}, only point 1 loses its database record, media and preference.
            previous
                .filterNot { old -> newPoints.any { it.id == old.id } }
                .forEach { deletePointExtras(context, it.id) }
            android.util.Log.d("PointManager", "Points replaced successfully. Total points now: ${points.size}")
            return true
        } catch (e: Exception) {
            android.util.Log.e("PointManager", "Error replacing points", e)
            return false
        }
    }

    // --- Clear all points ---
    fun clearAllPoints(context: Context): Boolean {
        try {
            android.util.Log.d("PointManager", "Clearing all points: ${points.size} points")
            // As in replaceAllPoints, a failed save restores the list, so memory matches the file.
            val previous = points.toList()
            points.clear()
            if (!saveToFile(context)) {
                points.addAll(previous)
                return false
            }
            android.util.Log.d("PointManager", "All points cleared")
            return true
        } catch (e: Exception) {
            android.util.Log.e("PointManager", "Error clearing points", e)
            return false
        }
    }

    // --- Helper: atomic points file ---
    private fun atomicFile(context: Context) =
        AtomicFile(java.io.File(context.filesDir, FILENAME))

    /**
     * The full list is serialized on every call. If startWrite throws, output stays null and
     * failWrite is skipped.
     */
    private fun saveToFile(context: Context): Boolean {
        val atomic = atomicFile(context)
        var output: java.io.FileOutputStream? = null
        return try {
            output = atomic.startWrite()
            output.write(pointsToJson(points).toByteArray(Charsets.UTF_8))
            atomic.finishWrite(output)
            android.util.Log.d("PointManager", "Points saved to file: ${points.size} points")
            true
        } catch (error: Exception) {
            output?.let(atomic::failWrite)
            android.util.Log.e("PointManager", "Error saving points to file", error)
            false
        }
    }

    fun loadFromFile(context: Context) {
        val jsonFile = java.io.File(context.filesDir, FILENAME)
        val legacyFile = java.io.File(context.filesDir, LEGACY_FILENAME)
        // Migration is considered only when neither the JSON file nor its ".bak" companion exists.
        // Otherwise the legacy file is ignored.
        if (!jsonFile.exists() && !java.io.File(context.filesDir, "$FILENAME.bak").exists()) {
            // With no file of either kind, the list is left as it is.
            if (legacyFile.exists()) migrateLegacyFile(context, legacyFile)
            return
        }
        try {
            // A parse failure, such as a missing "id", "name" or coordinate key, lands in the
            // catch block.
            val loaded = pointsFromJson(atomicFile(context).readFully().toString(Charsets.UTF_8))
            points.clear()
            points.addAll(loaded)
            android.util.Log.d("PointManager", "Points loaded from file: ${points.size} points")
        } catch (error: Exception) {
            android.util.Log.e("PointManager", "Points file is unreadable, keeping a copy", error)
            // A copy is kept first because the list is then emptied, and the next save would
            // overwrite the unreadable file.
            preserveUnreadableFile(context, jsonFile)
            points.clear()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun migrateLegacyFile(context: Context, legacyFile: java.io.File) {
        try {
            ObjectInputStream(legacyFile.inputStream()).use { input ->
                val loaded = input.readObject() as? List<MushroomPoint> ?: emptyList()
                points.clear()
                points.addAll(loaded)
            }
            // The legacy file is renamed only after the JSON write succeeds, so a failed write
            // lets migration run again on the next load.
            if (saveToFile(context)) {
                legacyFile.renameTo(java.io.File(context.filesDir, "$LEGACY_FILENAME.migrated"))
                android.util.Log.i("PointManager", "Migrated ${points.size} points to JSON")
            }
        } catch (error: Exception) {
            android.util.Log.e("PointManager", "Legacy points file is unreadable", error)
            points.clear()
        }
    }

    private fun preserveUnreadableFile(context: Context, file: java.io.File) {
        try {
            if (file.exists()) {
                val timestamp = System.currentTimeMillis()
                // copyTo refuses to overwrite an existing file, and the millisecond timestamp
                // keeps each kept copy distinct. Failures are only logged.
                file.copyTo(java.io.File(context.filesDir, "$FILENAME.unreadable_$timestamp"))
            }
        } catch (error: Exception) {
            android.util.Log.e("PointManager", "Cannot preserve unreadable points file", error)
        }
    }

    /**
     * Writes one object per point with the same keys that pointsFromJson reads back.
     */
    fun pointsToJson(list: List<MushroomPoint>): String {
        val array = org.json.JSONArray()
        list.forEach { point ->
            array.put(org.json.JSONObject().apply {
                put("id", point.id)
                put("name", point.name)
                put("latitude", point.latitude)
                put("longitude", point.longitude)
                put("createdAt", point.createdAt)
            })
        }
        return array.toString()
    }

    fun pointsFromJson(text: String): List<MushroomPoint> {
        val array = org.json.JSONArray(text)
        return (0 until array.length()).map { index ->
            val jsonObject = array.getJSONObject(index)
            MushroomPoint(
                id = jsonObject.getLong("id"),
                name = jsonObject.getString("name"),
                latitude = jsonObject.getDouble("latitude"),
                longitude = jsonObject.getDouble("longitude"),
                createdAt = jsonObject.optLong("createdAt", jsonObject.getLong("id"))
            )
        }
    }

    // --- Helper: check name uniqueness (case-insensitive) ---
    private fun isNameDuplicate(name: String, excludeId: Long = -1): Boolean {
        // The default excludeId of -1 compares the name against every point.
        return points.any { point ->
            point.id != excludeId && getBaseName(point).equals(name, ignoreCase = true)
        }
    }

    // --- Helper: get base name from point ---
    fun getBaseName(point: MushroomPoint): String {
        return if (point.name.contains("/")) {
            // Only the last slash splits the name, so any earlier slashes stay in the base name.
            point.name.substringBeforeLast("/")
        } else {
            point.name
        }
    }

    // --- Helper: add date to name when saving ---
    private fun addDateTimeToPointName(point: MushroomPoint): MushroomPoint {
        val dateStr = formatDate(point.createdAt)
        return point.copy(name = "${point.name}/$dateStr")
    }

    // --- Helper: format date from timestamp ---
    private fun formatDate(timeMs: Long): String {
        // A new formatter is built on each call. The default time zone decides which calendar day
        // a timestamp shows.
        val dateFormatter = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        return dateFormatter.format(Date(timeMs))
    }

    // --- Helper: info about the number of points ---
    // Shows total count as '{count} points'
    fun getPointsCountInfo(context: Context): String {
        val totalPoints = points.size
        // The count is joined to a single string resource, so the wording does not change with the
        // number.
        return "$totalPoints ${context.getString(R.string.points)}"
    }

    // --- Helper: can add more points ---
    // Always true.
    fun canAddMorePoints(context: Context): Boolean {
        return true
    }
}
