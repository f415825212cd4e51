package com.brilevik

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brilevik.AppRun.app
import com.brilevik.AppRun.dialog
import com.brilevik.AppRun.idle
import com.brilevik.AppRun.pick
import com.brilevik.AppRun.startApp
import com.brilevik.AppRun.text
import com.brilevik.AppRun.toast
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test gets a new Application with empty files. The singletons are reset before each test.
 */
@RunWith(RobolectricTestRunner::class)
class BackupTest {

    @Before
    fun fresh() = AppRun.resetSingletons()

    /**
     * Patterned bytes, so a truncated or swapped copy fails assertArrayEquals.
     */
    private val photo = ByteArray(3000) { (it * 7).toByte() }
    private val video = ByteArray(5000) { (it * 3).toByte() }

    /** Two points; the first has a comment, a photo and a video. */
    private fun pointsWithMedia() {
        // createdAt 86 400 000 ms differs from the id, so export has to keep it as its own field.
        // Point 2's createdAt defaults to 2.
        PointManager.savePoint(app, MushroomPoint(id = 1, name = "Boletus", latitude = 55.1, longitude = 37.1, createdAt = 86_400_000))
        PointManager.savePoint(app, MushroomPoint(id = 2, name = "Chanterelles", latitude = 55.2, longitude = 37.2))
        // Media files are named by point id. The backup stores them as media/photo_<id>.jpg and
        // media/video_<id>.mp4.
        val photoFile = File(app.filesDir, "point_1_hq_photo.jpg").apply { writeBytes(photo) }
        val videoFile = File(app.filesDir, "point_1_video.mp4").apply { writeBytes(video) }
        // The comment and media paths are keyed by the point id as a string.
        PointDBHelper(app).savePointData(PointData("1", PointManager.getPoints()[0].name, "under the birches", photoFile.path, videoFile.path))
    }

    private fun importExportDialog(activity: MainActivity) {
        activity.findViewById<android.view.View>(R.id.btn_settings).performClick()
        idle()
        dialog().findViewById<Button>(R.id.btn_import_export)!!.performClick()
        idle()
    }

    private fun pickDocument(activity: MainActivity, action: String, file: File) {
        // Export and import open a document picker. The test answers it with a file Uri.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    /** Runs on the IO dispatcher; waits for the dialog or toast it ends with. */
    private fun waitForResult(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "no result" }
            // Sleeping lets the IO work run. idle then delivers its main-thread result.
            Thread.sleep(10)
            idle()
        }
    }

    /**
     * Empty when the latest dialog has no message view.
     */
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)?.text?.toString() ?: ""

    private fun zip(file: File, vararg entries: Pair<String, ByteArray>) = file.apply {
        ZipOutputStream(outputStream()).use { zip ->
            entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
        }
    }

    @Test
    fun exportABackup() {
        val activity = startApp()
        importExportDialog(activity)
        dialog().findViewById<Button>(R.id.btn_export)!!.performClick()
        idle()
        // With no points, export only shows a toast and opens no picker.
        assertEquals(text(R.string.no_data_to_export), toast())
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        pointsWithMedia()
        importExportDialog(activity)
        dialog().findViewById<Button>(R.id.btn_export)!!.performClick()
        idle()
        val picked = File(app.cacheDir, "backup.zip")
        pickDocument(activity, Intent.ACTION_CREATE_DOCUMENT, picked)
        waitForResult { message().startsWith(text(R.string.export_successful)) }
        // Two points and two media files, both from point 1.
        assertTrue(message().contains("${text(R.string.points_count)}: 2\n${text(R.string.media_files)}: 2"))

        ZipFile(picked).use { zip ->
            val points = JSONArray(zip.getInputStream(zip.getEntry("points.json")).reader().readText())
            assertEquals(2, points.length())
            val first = points.getJSONObject(0)
            assertEquals(PointManager.getPoints()[0].name, first.getString("name"))
            assertEquals(55.1, first.getDouble("latitude"), 0.0)
            // createdAt is kept as given, not reset to the id.
            assertEquals(86_400_000L, first.getLong("createdAt"))
            assertEquals("under the birches", first.getString("comment"))
            assertArrayEquals(photo, zip.getInputStream(zip.getEntry("media/photo_1.jpg")).readBytes())
            assertArrayEquals(video, zip.getInputStream(zip.getEntry("media/video_1.mp4")).readBytes())
            // Point 2 has no photo, so the backup has no entry for it.
            assertNull(zip.getEntry("media/photo_2.jpg"))
        }
    }

    @Test
    fun importABackup() {
        pointsWithMedia()
        val backup = File(app.cacheDir, "backup.zip")
        ImportExportManager(app).exportToUri(Uri.fromFile(backup))
        // Replacing the points with point 3 deletes point 1's extras, including the video. The
        // import must restore them.
        PointManager.replaceAllPoints(app, listOf(MushroomPoint(id = 3, name = "Other/01.01.2020", latitude = 1.0, longitude = 1.0)))
        assertFalse(File(app.filesDir, "point_1_video.mp4").exists())

        val activity = startApp()
        importExportDialog(activity)
        dialog().findViewById<Button>(R.id.btn_import)!!.performClick()
        idle()
        pickDocument(activity, Intent.ACTION_OPEN_DOCUMENT, backup)
        // Import asks for confirmation first, since it replaces all points.
        assertEquals(text(R.string.import_replace_warning), message())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        waitForResult { message().startsWith(text(R.string.import_successful)) }
        assertTrue(message().contains("${text(R.string.points_count)}: 2\n${text(R.string.media_files)}: 2"))
        // Point 3 is gone: import replaces the points and does not merge them.
        assertEquals(listOf(1L, 2L), PointManager.getPoints().map { it.id })
        val data = PointDBHelper(app).getPointData("1")!!
        assertEquals("under the birches", data.comment)
        assertArrayEquals(photo, File(data.photoPath!!).readBytes())
        assertArrayEquals(video, File(data.videoPath!!).readBytes())
        assertNull(PointDBHelper(app).getPointData("3"))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Once the result dialog is closed, the map shows markers for the imported points.
        assertEquals(listOf("Boletus", "Chanterelles"), AppRun.markers(activity).map { it.title })

        // A backup without points.json is refused and changes nothing.
        importExportDialog(activity)
        dialog().findViewById<Button>(R.id.btn_import)!!.performClick()
        idle()
        // A zip without points.json, confirmed below, must end in the corrupted-backup toast.
        pickDocument(activity, Intent.ACTION_OPEN_DOCUMENT, zip(File(app.cacheDir, "bad.zip"), "notes.txt" to "hi".toByteArray()))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForResult { toast() == "${text(R.string.error)}: ${text(R.string.backup_corrupted)}" }
        // The two imported points are still there after the refused import.
        assertEquals(2, PointManager.getPoints().size)
    }

    @Test
    fun theLegacyBackupIsOfferedFirst() {
        pointsWithMedia()
        // A backup at this path in the external files folder is offered as its own entry in the
        // import list.
        val legacy = File(app.getExternalFilesDir(null), "BrileVikBackup/mushroom_backup.zip").apply { parentFile!!.mkdirs() }
        ImportExportManager(app).exportToUri(Uri.fromFile(legacy))
        PointManager.replaceAllPoints(app, emptyList())
        val activity = startApp()
        importExportDialog(activity)
        dialog().findViewById<Button>(R.id.btn_import)!!.performClick()
        idle()
        pick(text(R.string.import_legacy_backup))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForResult { message().startsWith(text(R.string.import_successful)) }
        assertEquals(2, PointManager.getPoints().size)
    }

    @Test
    fun roundTripKeepsPointsCommentsAndMedia() {
        pointsWithMedia()
        val before = PointManager.getPoints()
        val backup = File(app.cacheDir, "backup.zip")
        val exported = ImportExportManager(app).exportToUri(Uri.fromFile(backup))
        // Expects success, the file name, the file's byte size and the counts of 2 points and 2
        // media files.
        assertEquals(ImportExportManager.ExportResult(true, "backup.zip", backup.length(), 2, 2), exported)

        PointManager.clearAllPoints(app)
        // The photo is deleted, so the import has to bring it back from the backup.
        File(app.filesDir, "point_1_hq_photo.jpg").delete()
        val imported = ImportExportManager(app).importFromUri(Uri.fromFile(backup))
        assertEquals(ImportExportManager.ImportResult(true, 2, 2), imported)
        // Points compare as data classes, so ids, names, coordinates and createdAt must all
        // survive.
        assertEquals(before, PointManager.getPoints())
        assertEquals("under the birches", PointDBHelper(app).getPointData("1")!!.comment)
        assertArrayEquals(photo, File(app.filesDir, "point_1_hq_photo.jpg").readBytes())
    }

    @Test
    fun damagedBackupsAreRefused() {
        pointsWithMedia()
        val manager = ImportExportManager(app)
        fun import(vararg entries: Pair<String, ByteArray>) = manager.importFromUri(Uri.fromFile(zip(File(app.cacheDir, "b.zip"), *entries)))
        val corrupted = ImportExportManager.ImportResult(false, errorMessage = text(R.string.backup_corrupted))
        // A missing points.json, an empty list and invalid JSON are all reported as corrupted.
        assertEquals(corrupted, import("notes.txt" to ByteArray(1)))
        assertEquals(corrupted, import("points.json" to "[]".toByteArray()))
        assertEquals(corrupted, import("points.json" to "{oops".toByteArray()))

        val point = """[{"id": 9, "name": "Evil", "latitude": 1, "longitude": 2}]""".toByteArray()
        // An entry whose path climbs out of the target folder fails the whole import before
        // anything is replaced.
        val slip = import("points.json" to point, "../../files/mushroom_points.json" to "[]".toByteArray())
        assertFalse(slip.success)
        assertTrue(slip.errorMessage!!.startsWith("Bad zip entry"))
        // Both the points in memory and the file on disk still hold the original two.
        assertEquals(listOf(1L, 2L), PointManager.getPoints().map { it.id })
        assertTrue(File(app.filesDir, "mushroom_points.json").readText().contains("Boletus"))
    }

    @Test
    fun replacingPointsKeepsTheExtrasOfPointsThatStay() {
        pointsWithMedia()
        val first = PointManager.getPoints()[0]
        File(app.filesDir, "point_2_hq_photo.jpg").writeBytes(photo)
        PointDBHelper(app).savePointData(PointData("2", "Chanterelles", "gone", File(app.filesDir, "point_2_hq_photo.jpg").path))
        // Point 1 stays, so it keeps its comment and photo. Point 2 goes, so its data and photo
        // file are removed.
        assertTrue(PointManager.replaceAllPoints(app, listOf(first)))
        assertEquals("under the birches", PointDBHelper(app).getPointData("1")!!.comment)
        assertTrue(File(app.filesDir, "point_1_hq_photo.jpg").exists())
        assertNull(PointDBHelper(app).getPointData("2"))
        assertFalse(File(app.filesDir, "point_2_hq_photo.jpg").exists())
    }
}
