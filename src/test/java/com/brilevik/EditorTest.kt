/*
 * Robolectric tests drive the point editor through the real activity. Each test resets shared
 * singletons, starts MainActivity through AppRun and saves points through PointManager. It then
 * opens the editor from the point list and checks toasts, files under the app's files directory,
 * and rows read back through PointDBHelper. Captures are played by camera: it takes the intent the
 * editor started, writes content into the output file that intent names, and delivers the result.
 * The last test builds a version-one database by hand before PointDBHelper first opens it.
 */
package com.brilevik

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.VideoView
import android.database.sqlite.SQLiteDatabase
import com.brilevik.AppRun.app
import com.brilevik.AppRun.click
import com.brilevik.AppRun.fragment
import com.brilevik.AppRun.idle
import com.brilevik.AppRun.rows
import com.brilevik.AppRun.startApp
import com.brilevik.AppRun.text
import com.brilevik.AppRun.toast
import com.brilevik.AppRun.view
import java.io.File
import java.io.RandomAccessFile
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Native graphics mode gives Bitmap real pixels and real JPEG compression, so the size check in
 * jpeg holds.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorTest {

    /**
     * Runs before every test so singleton state from an earlier test does not carry into the next
     * one.
     */
    @Before
    fun fresh() = AppRun.resetSingletons()

    /**
     * This is a getter, so each read resolves against the current test's app; the name is for
     * point 1, the first point openEditor saves.
     */
    private val photoPath get() = File(app.filesDir, "point_1_hq_photo.jpg")
    private val videoPath get() = File(app.filesDir, "point_1_video.mp4")

    /** Starts the app with one point and opens its editor from the point list's edit button. */
    private fun openEditor(vararg names: String = arrayOf("Boletus")): MainActivity {
        // The app is started first so that app is available when the points are saved.
        val activity = startApp()
        // Ids follow argument order from 1, so the first name becomes point 1, whose files
        // photoPath and videoPath name.
        names.forEachIndexed { i, name ->
            PointManager.savePoint(app, MushroomPoint(id = i + 1L, name = name, latitude = 55.7512449, longitude = 37.6184231))
        }
        reopen(activity)
        return activity
    }

    private fun reopen(activity: MainActivity) {
        click(activity, R.id.btn_image_navigate)
        // The editor is reached through the first row's btn_take_photo button; a plain row click
        // opens navigation instead, as NavigationTest shows.
        rows(activity)[0].findViewById<View>(R.id.btn_take_photo).performClick()
        idle()
        assertTrue(fragment(activity) is PointEditorFragment)
    }

    /** Plays the camera app: writes the capture where the editor asked for it and answers. */
    private fun camera(activity: MainActivity, action: String, result: Int = Activity.RESULT_OK, write: (File) -> Unit = {}) {
        // Fails here if the editor started no activity for result.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        val uri = request.intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
        val dir = if (action == MediaStore.ACTION_IMAGE_CAPTURE) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_MOVIES
        // Expects the capture file to sit directly in the app's external Pictures or Movies
        // folder, under the last segment of the output Uri.
        val file = File(app.getExternalFilesDir(dir), uri.lastPathSegment!!)
        // The editor must create the output file before it launches the camera.
        assertTrue(file.exists())
        write(file)
        // The result carries no data intent, so the editor has to read the capture from the file
        // it named.
        shadowOf(activity).receiveResult(request.intent, result, null)
        idle()
    }

    private fun jpeg(file: File) {
        // A fixed seed gives the same image on every run. Opaque random noise barely compresses,
        // so 300×300 = 90,000 pixels at quality 100 come out well above 50,000 bytes.
        val random = Random(1)
        val bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        for (x in 0 until 300) for (y in 0 until 300) bitmap.setPixel(x, y, random.nextInt() or 0xFF000000.toInt())
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        // A 50,000-byte photo is refused in sizeLimitsCancelledCapturesAndNoSpace, so this guards
        // that the image really is big enough.
        assertTrue(file.length() > 50_000)
    }

    /**
     * Returns a writer for camera that fills the file with size bytes counting up and wrapping at
     * the byte range.
     */
    private fun bytes(size: Int) = { file: File -> file.writeBytes(ByteArray(size) { it.toByte() }) }

    @Test
    fun renameAndComment() {
        // Two points, so renaming the first to the second's name hits the duplicate check.
        val activity = openEditor("Boletus", "Chanterelles")
        // The date part of the stored name is read before editing; the rename must keep it.
        val date = PointManager.getDateFromPointName(PointManager.getPoints()[0])
        // A name of only spaces counts as empty.
        view<EditText>(activity, R.id.et_point_name).setText("  ")
        click(activity, R.id.btn_save)
        assertEquals(text(R.string.enter_point_name), toast())
        // The duplicate check ignores case: "chanterelles" clashes with "Chanterelles".
        view<EditText>(activity, R.id.et_point_name).setText("chanterelles")
        click(activity, R.id.btn_save)
        assertEquals(text(R.string.duplicate_name, "chanterelles"), toast())

        view<EditText>(activity, R.id.et_point_name).setText("Porcini")
        view<EditText>(activity, R.id.et_point_comment).setText("under the birches")
        click(activity, R.id.btn_save)
        assertEquals(text(R.string.point_updated), toast())
        // A successful save returns to the point list.
        assertTrue(fragment(activity) is PointSelectionFragment)
        // Stored names are "name/date"; only the name part changes.
        assertEquals("Porcini/$date", PointManager.getPoints()[0].name)
        assertEquals("under the birches", PointDBHelper(app).getPointData("1")!!.comment)
        // The list row and the map marker both show the name without its date.
        assertEquals("Porcini", rows(activity)[0].findViewById<TextView>(R.id.tv_point_name).text)
        activity.navigateToHome()
        idle()
        assertTrue(AppRun.markers(activity).any { it.title == "Porcini" })
    }

    @Test
    fun copyCoordinates() {
        val activity = openEditor()
        click(activity, R.id.btn_share_coordinates)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Coordinates are rounded to six decimals and joined by a bare comma: 55.7512449 gives
        // 55.751245 and 37.6184231 gives 37.618423.
        assertEquals("55.751245,37.618423", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(text(R.string.coordinates_copied), toast())
    }

    @Test
    fun photoCaptureRetakeDeleteAndFullScreen() {
        val activity = openEditor()
        click(activity, R.id.btn_take_photo)
        camera(activity, MediaStore.ACTION_IMAGE_CAPTURE, write = ::jpeg)
        assertEquals(text(R.string.photo_saved), toast())
        // The record points at the copy in the files directory, not at the capture file.
        assertEquals(photoPath.path, PointDBHelper(app).getPointData("1")!!.photoPath)
        assertTrue(view<ImageView>(activity, R.id.iv_point_photo).isShown)
        // The capture file in Pictures is removed once saved.
        assertEquals(0, app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.size)

        click(activity, R.id.iv_point_photo)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("fullscreen_photo") is FullscreenPhotoDialog)
        (activity.supportFragmentManager.findFragmentByTag("fullscreen_photo") as FullscreenPhotoDialog).dismiss()
        idle()

        val first = photoPath.readBytes()
        // jpeg makes the same image on every run, so ten zero bytes are appended to make the
        // retake's contents differ.
        click(activity, R.id.btn_retake_photo)
        camera(activity, MediaStore.ACTION_IMAGE_CAPTURE) { file -> jpeg(file); file.appendBytes(ByteArray(10)) }
        assertFalse(first.contentEquals(photoPath.readBytes()))

        click(activity, R.id.btn_delete_photo)
        assertEquals(text(R.string.photo_deleted), toast())
        assertFalse(photoPath.exists())
        assertNull(PointDBHelper(app).getPointData("1")!!.photoPath)
        // With the photo deleted, the take-photo container shows again.
        assertTrue(view<View>(activity, R.id.btn_take_photo_container).isShown)
    }

    @Test
    fun videoModeCaptureDeleteAndFullScreen() {
        val activity = openEditor()
        // Turning the switch on selects video mode, and the action label changes with it.
        view<Switch>(activity, R.id.switch_media_mode).isChecked = true
        assertEquals(text(R.string.point_video), view<TextView>(activity, R.id.tv_media_action).text)
        click(activity, R.id.btn_take_photo)
        // 100,001 bytes is accepted while 100,000 is refused further down, so a video must be
        // larger than 100,000 bytes.
        camera(activity, MediaStore.ACTION_VIDEO_CAPTURE, write = bytes(100_001))
        assertEquals(text(R.string.video_saved), toast())
        assertEquals(videoPath.path, PointDBHelper(app).getPointData("1")!!.videoPath)
        // The stored file keeps the capture's exact size.
        assertEquals(100_001L, videoPath.length())
        val video = view<VideoView>(activity, R.id.vv_point_video)
        assertTrue(video.isShown)
        assertEquals(videoPath.path, shadowOf(video).videoPath)

        video.performClick()
        idle(200)
        val dialog = activity.supportFragmentManager.findFragmentByTag("fullscreen_video") as FullscreenVideoDialog
        assertEquals(videoPath.path, shadowOf(dialog.requireView().findViewById<VideoView>(R.id.fullscreen_video_view)).videoPath)
        dialog.dismiss()
        idle()

        // The same delete button removes the video in video mode.
        click(activity, R.id.btn_delete_photo)
        assertEquals(text(R.string.video_deleted), toast())
        assertFalse(videoPath.exists())
        assertNull(PointDBHelper(app).getPointData("1")!!.videoPath)
    }

    @Test
    fun mediaAndModeSurviveReopening() {
        val activity = openEditor()
        view<Switch>(activity, R.id.switch_media_mode).isChecked = true
        click(activity, R.id.btn_take_photo)
        camera(activity, MediaStore.ACTION_VIDEO_CAPTURE, write = bytes(150_000))
        // Leaving the editor and reopening it must restore both the video and the video mode.
        activity.navigateToHome()
        idle()

        reopen(activity)
        assertTrue(view<Switch>(activity, R.id.switch_media_mode).isChecked)
        assertTrue(view<VideoView>(activity, R.id.vv_point_video).isShown)
        // Back in photo mode with no photo stored, the take-photo container shows.
        view<Switch>(activity, R.id.switch_media_mode).isChecked = false
        assertTrue(view<View>(activity, R.id.btn_take_photo_container).isShown)
    }

    @Test
    fun sizeLimitsCancelledCapturesAndNoSpace() {
        val activity = openEditor()
        click(activity, R.id.btn_take_photo)
        // 50,000 raw bytes are refused as missing media and nothing is kept.
        camera(activity, MediaStore.ACTION_IMAGE_CAPTURE, write = bytes(50_000))
        assertEquals("${text(R.string.error)}: ${text(R.string.media_not_found)}", toast())
        assertFalse(photoPath.exists())

        click(activity, R.id.btn_take_photo)
        // A cancelled capture is discarded even when the file holds a valid photo, and the
        // temporary file is deleted.
        camera(activity, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_CANCELED, write = ::jpeg)
        assertEquals(0, app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.size)
        assertFalse(photoPath.exists())

        view<Switch>(activity, R.id.switch_media_mode).isChecked = true
        click(activity, R.id.btn_take_photo)
        camera(activity, MediaStore.ACTION_VIDEO_CAPTURE, write = bytes(100_000))
        assertEquals("${text(R.string.error)}: ${text(R.string.media_not_found)}", toast())
        click(activity, R.id.btn_take_photo)
        camera(activity, MediaStore.ACTION_VIDEO_CAPTURE, Activity.RESULT_CANCELED, write = bytes(200_000))
        assertEquals(0, app.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!.listFiles()!!.size)

        // A capture larger than the free space (a sparse file) is refused with the no-space message.
        click(activity, R.id.btn_take_photo)
        camera(activity, MediaStore.ACTION_VIDEO_CAPTURE) { RandomAccessFile(it, "rw").use { f -> f.setLength(app.filesDir.usableSpace) } }
        assertEquals(text(R.string.video_save_no_space), toast())
        // After the refusal neither the stored copy nor the capture file remains.
        assertFalse(videoPath.exists())
        assertEquals(0, app.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!.listFiles()!!.size)
    }

    @Test
    fun undecodablePhotoShowsNoMedia() {
        // 60,000 bytes, more than a refused 50,000-byte capture, yet not an image.
        photoPath.writeBytes(ByteArray(60_000) { 7 })
        // The record is written straight to the database before the editor opens, so the editor
        // meets the unreadable file on load.
        PointDBHelper(app).savePointData(PointData("1", "Boletus", "", photoPath.path))
        val activity = openEditor()
        // The editor shows no photo and offers the take-photo button instead.
        assertFalse(view<ImageView>(activity, R.id.iv_point_photo).isShown)
        assertTrue(view<View>(activity, R.id.btn_take_photo_container).isShown)
    }

    @Test
    fun databaseUpgradeFromVersionOneAddsVideoPath() {
        // The databases folder may not exist yet, and openOrCreateDatabase does not create parent
        // folders.
        val file = app.getDatabasePath("points.db").apply { parentFile!!.mkdirs() }
        // Builds the version-one schema, with no video_path column, and marks it as version 1.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE points (id TEXT PRIMARY KEY, name TEXT, comment TEXT, photo_path TEXT)")
            db.execSQL("INSERT INTO points VALUES (?, ?, ?, ?)", arrayOf<Any?>("1", "Old/01.09.2020", "by the pond", null))
            db.version = 1
        }
        // Opening through PointDBHelper must upgrade the database and keep the old row and its
        // comment.
        val old = PointDBHelper(app).getPointData("1")!!
        assertEquals("by the pond", old.comment)
        assertNull(old.videoPath)
        // Saving a video path only round-trips if the upgrade added the column.
        PointDBHelper(app).savePointData(old.copy(videoPath = videoPath.path))
        assertEquals(videoPath.path, PointDBHelper(app).getPointData("1")!!.videoPath)
    }
}
