/*
 * Exercises the offline-map feature end to end under Robolectric. A local MapFileServer serves
 * files from a temporary folder, and each test points OfflineMapManager.catalogUrl at it. The UI
 * tests start the app and click through settings and alert dialogs with the shared helpers. They
 * then poll OfflineMapManager.downloadState, the topmost dialog or the last toast while idling the
 * looper. Downloads run in a MapDownloadService built from the intent that the confirmation
 * actually started. The last two tests call OfflineMapManager directly to pin its rules on
 * map-mode migration, partial files, Range resumes, free space and the final rename.
 */
package com.brilevik

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brilevik.AppRun.app
import com.brilevik.AppRun.dialog
import com.brilevik.AppRun.idle
import com.brilevik.AppRun.map
import com.brilevik.AppRun.mapChildren
import com.brilevik.AppRun.pick
import com.brilevik.AppRun.startApp
import com.brilevik.AppRun.text
import com.brilevik.AppRun.toast
import com.brilevik.AppRun.view
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mapserver.MapFileServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.mapsforge.MapsForgeTileProvider
import org.osmdroid.mapsforge.MapsForgeTileSource
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class OfflineMapTest {

    /**
     * Every test gets a fresh temporary root, because JUnit builds a new instance per test; each
     * region's path is resolved relative to it.
     */
    private val folder = Files.createTempDirectory("maps").toFile()
    private val server = MapFileServer(folder.toPath(), 0)
    /**
     * The bundled sample map; later assertions compare installed files against its bytes.
     */
    private val sample = File(javaClass.getResource("/with_data.map")!!.toURI())
    /**
     * The !! makes construction fail outright if the catalog has no region with this id.
     */
    private val belarus = OfflineMapManager.regionById("belarus")!!
    private val poland = OfflineMapManager.regionById("poland")!!

    @Before
    fun serve() {
        // Clears app-wide state left by earlier tests, then routes the catalog to the local
        // server; only Belarus gets a file here, so any other region answers 404 unless a test
        // writes it first.
        AppRun.resetSingletons()
        OfflineMapManager.catalogUrl = server.url()
        // Region files sit under "europe/", and writeBytes and RandomAccessFile in later tests do
        // not create parent folders, so the folder must exist up front.
        File(folder, "europe").mkdirs()
        sample.copyTo(File(folder, belarus.path))
    }

    @After
    fun stop() {
        server.close()
        // Restores the real catalog address so later tests never reach the server that was just
        // closed.
        OfflineMapManager.catalogUrl = OfflineMapManager.CATALOG_URL
    }

    /**
     * Polls every 10 ms for up to 20 s, idling the main looper each round so UI work posted by
     * background downloads runs. The final idle flushes whatever the last change posted. On
     * timeout check throws IllegalStateException naming the awaited event.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(10)
            idle()
        }
        idle()
    }

    private fun button(which: Int) {
        // Clicks a button of the topmost dialog, then idles so the listener's follow-up dialogs
        // and toasts appear before the caller asserts.
        dialog().getButton(which).performClick()
        idle()
    }

    /**
     * Fails with a NullPointerException when the topmost dialog has no standard message view.
     */
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Opens settings, then its offline-map entry, and returns the decor view of the dialog now on
     * top so callers can find its buttons and status.
     */
    private fun offlineDialog(activity: MainActivity): View {
        activity.findViewById<View>(R.id.btn_settings).performClick()
        idle()
        dialog().findViewById<Button>(R.id.btn_offline_map)!!.performClick()
        idle()
        return dialog().window!!.decorView
    }

    private fun status(dialog: View) = dialog.findViewById<TextView>(R.id.tv_offline_status).text.toString()

    /** Download -> region list -> confirmation, whose text is returned with the dialog still open. */
    private fun chooseRegion(activity: MainActivity, title: String): String {
        offlineDialog(activity).findViewById<View>(R.id.btn_offline_download).performClick()
        idle()
        pick(title)
        // The confirmation appears asynchronously after the pick, so the loop waits until a
        // message naming the region is shown.
        waitFor("the confirmation") { dialog().findViewById<TextView>(android.R.id.message)?.text?.contains(title) == true }
        return message()
    }

    /** Start in the confirmation, then the foreground service as the system would run it. */
    private fun startDownload(): ServiceController<MapDownloadService> {
        // Robolectric only records started services, so the recorded intent is checked to target
        // MapDownloadService and then run by hand with flags 0 and start id 1.
        button(AlertDialog.BUTTON_POSITIVE)
        val intent = shadowOf(app).nextStartedService
        assertEquals(MapDownloadService::class.java.name, intent.component!!.className)
        return Robolectric.buildService(MapDownloadService::class.java, intent).create().startCommand(0, 1)
    }

    private fun running() = OfflineMapManager.downloadState.value is OfflineMapManager.DownloadState.Running

    private fun label(activity: MainActivity) = view<TextView>(activity, R.id.tv_map_mode).text.toString()

    @Test
    fun mapModes() {
        val activity = startApp()
        // A fresh install starts with the map turned off.
        assertEquals(text(R.string.map_mode_off), label(activity))
        view<View>(activity, R.id.tv_mode_online).performClick()
        idle()
        // Switching to online first shows a warning that must be confirmed.
        assertTrue(AppRun.views<TextView>(dialog().window!!.decorView).any { it.text == text(R.string.online_map_warning) })
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(OfflineMapManager.MapMode.ONLINE, OfflineMapManager.mapMode(app))
        assertEquals(View.VISIBLE, map(activity).visibility)
        assertEquals(TileSourceFactory.MAPNIK, map(activity).tileProvider.tileSource)
        assertTrue(map(activity).useDataConnection())
        assertEquals(text(R.string.map_mode_online), label(activity))

        view<View>(activity, R.id.tv_mode_off).performClick()
        idle()
        assertEquals(View.GONE, map(activity).visibility)
        // With the map hidden, exactly one ImageView placeholder is shown in its place.
        assertTrue(mapChildren(activity).filterIsInstance<ImageView>().single().isShown)
        assertEquals(text(R.string.map_mode_off), label(activity))

        view<View>(activity, R.id.tv_mode_offline).performClick()
        idle()
        // Choosing offline with no map file installed prompts instead of switching. Accepting
        // opens the offline dialog, and the mode stays OFF.
        assertEquals(text(R.string.map_mode_offline_missing), message())
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(text(R.string.offline_map_none), status(dialog().window!!.decorView))
        assertEquals(OfflineMapManager.MapMode.OFF, OfflineMapManager.mapMode(app))
    }

    @Test
    fun downloadARegionAndShowIt() {
        val activity = startApp()
        assertEquals(text(R.string.offline_map_none), status(offlineDialog(activity)))
        dialog().dismiss()
        // The confirmation joins the region name, the unknown-size text and the background hint,
        // separated by a blank line.
        assertEquals("Belarus — ${text(R.string.offline_map_size_unknown)}\n\n${text(R.string.offline_map_background_hint)}", chooseRegion(activity, "Belarus"))
        startDownload()
        // The integer argument is 0 because the small sample rounds to zero in the done message.
        waitFor("the offer") { !running() && message().startsWith(text(R.string.offline_map_done, 0)) }
        button(AlertDialog.BUTTON_POSITIVE)

        assertEquals(OfflineMapManager.MapMode.OFFLINE, OfflineMapManager.mapMode(app))
        assertArrayEquals(sample.readBytes(), OfflineMapManager.mapFile(app).readBytes())
        assertTrue(map(activity).tileProvider is MapsForgeTileProvider)
        assertTrue(map(activity).tileProvider.tileSource is MapsForgeTileSource)
        // The label uses the region's local name, although the list entry was picked by its
        // English title.
        assertEquals(text(R.string.map_mode_offline, "Беларусь"), label(activity))
        assertEquals(text(R.string.offline_map_installed, "Беларусь", 0), status(offlineDialog(activity)))
    }

    @Test
    fun theOfflineMapDialogFollowsADownload() {
        startApp()
        chooseRegion(AppRun.main.get(), "Belarus")
        // A 3 s delay per chunk keeps the download running through the recreate and the dialog
        // checks below.
        server.chunkDelayMs = 3000
        startDownload()
        // The user leaves and comes back while the download runs, then opens the dialog.
        val activity = AppRun.main.recreate().get()
        idle()
        val watching = offlineDialog(activity)
        assertEquals("Belarus — " + text(R.string.offline_map_downloading, 0), status(watching))
        assertEquals(text(R.string.offline_map_cancel_download), watching.findViewById<Button>(R.id.btn_offline_download).text)
        assertEquals(View.GONE, watching.findViewById<View>(R.id.btn_offline_pick).visibility)
        waitFor("the download") { !running() }
        // When the download ends, the watching dialog is dismissed and the done offer takes its
        // place.
        assertFalse(watching.isAttachedToWindow)
        assertTrue(message().startsWith(text(R.string.offline_map_done, 0)))
        button(AlertDialog.BUTTON_POSITIVE)
        assertTrue(map(activity).tileProvider is MapsForgeTileProvider)
    }

    @Test
    fun aFailedDownloadIsReported() {
        val activity = startApp()
        chooseRegion(activity, "Latvia")
        startDownload()
        // Latvia has no file in the served folder, so the service reports the HTTP 404 in a toast
        // and installs nothing.
        waitFor("the failure") { toast() == text(R.string.offline_map_error, "HTTP 404") }
        assertFalse(OfflineMapManager.hasMap(app))
    }

    @Test
    fun cancelAndResume() {
        // Poland becomes 3 MiB of seeded random bytes, so a resumed copy can be checked byte for
        // byte.
        val source = File(folder, poland.path).apply { writeBytes(Random(7).nextBytes(3 * 1024 * 1024)) }
        // setLength makes a 600 MiB sparse file without writing data; its size triggers the
        // big-file warning, which is then declined.
        RandomAccessFile(File(folder, "europe/ukraine.map"), "rw").use { it.setLength(600L * 1024 * 1024) }
        val activity = startApp()
        assertTrue(chooseRegion(activity, "Ukraine").contains(text(R.string.offline_map_big_file)))
        button(AlertDialog.BUTTON_NEGATIVE)

        // 3 MiB shows as 3 in the confirmation.
        assertTrue(chooseRegion(activity, "Poland").startsWith(text(R.string.offline_map_confirm, "Poland", 3)))
        server.chunkDelayMs = 100
        val service = startDownload()
        // Waits until the first progress above zero. The elvis binds tighter than >, so a
        // non-running state counts as 0.
        waitFor("a third of the file") { (OfflineMapManager.downloadState.value as? OfflineMapManager.DownloadState.Running)?.percent ?: 0 > 0 }
        // While a download runs, the download button cancels it and stops the service.
        offlineDialog(activity).findViewById<View>(R.id.btn_offline_download).performClick()
        assertEquals(MapDownloadService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Robolectric does not destroy a stopped service by itself, so destroy is called to reach
        // the Cancelled state.
        service.destroy()
        assertEquals(OfflineMapManager.DownloadState.Cancelled, OfflineMapManager.downloadState.value)
        Thread.sleep(200)
        // More than 1,000,000 bytes must survive as the part for resuming.
        val kept = OfflineMapManager.partialBytes(app, poland)
        assertTrue(kept > 1_000_000)
        dialog().dismiss()

        // The resume offer shows whole MiB, for example 1,500,000 / 1,048,576 = 1.
        assertTrue(chooseRegion(activity, "Poland").contains(text(R.string.offline_map_resume, kept / (1024 * 1024))))
        server.chunkDelayMs = 0
        startDownload()
        waitFor("the download") { !running() }
        // The second transfer asked only for the missing tail, yet the installed file matches the
        // source exactly.
        assertEquals("bytes=$kept-", server.lastRange)
        assertArrayEquals(source.readBytes(), OfflineMapManager.mapFile(app).readBytes())
    }

    @Test
    fun importAndDeleteAMapFile() {
        val activity = startApp()
        // Clicks pick, checks that an ACTION_OPEN_DOCUMENT request was started, and answers it
        // with a file Uri as the picked document.
        fun import(file: File) {
            offlineDialog(activity).findViewById<View>(R.id.btn_offline_pick).performClick()
            idle()
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            idle()
        }
        import(File(app.cacheDir, "tiny.map").apply { writeBytes(ByteArray(1023)) })
        // A 1023-byte file is refused as a bad map file and leaves no map installed.
        waitFor("the refusal") { toast() == text(R.string.offline_map_error, text(R.string.offline_map_bad_file)) }
        assertFalse(OfflineMapManager.hasMap(app))

        import(sample.copyTo(File(app.cacheDir, "forest.map")))
        // A valid import shows the unknown-progress toast first, then offers to show the map.
        assertEquals(text(R.string.offline_map_downloading_unknown), toast())
        waitFor("the offer") { AppRun.views<TextView>(dialog().window!!.decorView).any { it.text.contains(text(R.string.offline_map_show_now)) } }
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(text(R.string.map_mode_offline, "forest"), label(activity))
        assertEquals(text(R.string.offline_map_installed, "forest", 0), status(offlineDialog(activity)))

        dialog().findViewById<View>(R.id.btn_offline_delete)!!.performClick()
        idle()
        // The delete confirmation repeats the installed-map text; confirming removes the file,
        // clears the label and turns the map off.
        assertEquals(text(R.string.offline_map_installed, "forest", 0), message())
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(text(R.string.offline_map_deleted), toast())
        assertFalse(OfflineMapManager.hasMap(app))
        assertNull(OfflineMapManager.mapLabel(app))
        assertEquals(text(R.string.map_mode_off), label(activity))
        assertEquals(text(R.string.offline_map_none), status(offlineDialog(activity)))
    }

    @Test
    fun mapModeMigratesFromTheOldFlag() {
        val settings = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // Only the legacy boolean is set. Reading the mode maps it to ONLINE and writes the new
        // "map_mode" string.
        settings.edit().putBoolean("online_maps_enabled", true).commit()
        assertEquals(OfflineMapManager.MapMode.ONLINE, OfflineMapManager.mapMode(app))
        assertEquals("ONLINE", settings.getString("map_mode", null))

        settings.edit().clear().commit()
        // With no settings and no map file the mode is OFF. A map file present on disk makes it
        // OFFLINE.
        assertEquals(OfflineMapManager.MapMode.OFF, OfflineMapManager.mapMode(app))
        settings.edit().clear().commit()
        sample.copyTo(OfflineMapManager.mapFile(app).apply { parentFile!!.mkdirs() })
        assertEquals(OfflineMapManager.MapMode.OFFLINE, OfflineMapManager.mapMode(app))
        settings.edit().putString("map_mode", "SATELLITE").commit()
        // An unknown stored mode name falls back to OFF.
        assertEquals(OfflineMapManager.MapMode.OFF, OfflineMapManager.mapMode(app))
    }

    @Test
    fun downloadRules() = runBlocking {
        val source = File(folder, poland.path).apply { writeBytes(Random(3).nextBytes(200_000)) }
        // The in-progress download lives next to the map file under this fixed name.
        val part = File(OfflineMapManager.mapFile(app).parentFile, "offline.map.part")
        // Fakes a cancelled download by writing a zero-filled part and recording which region it
        // belongs to.
        fun cancelledAt(region: OfflineMapManager.Region, bytes: Int) {
            part.parentFile!!.mkdirs()
            part.writeBytes(ByteArray(bytes))
            app.getSharedPreferences("offline_map", Context.MODE_PRIVATE).edit().putString("partial_region", region.id).commit()
        }

        // A part counts only for the region it was downloaded for.
        cancelledAt(belarus, 1000)
        assertEquals(1000L, OfflineMapManager.partialBytes(app, belarus))
        assertEquals(0L, OfflineMapManager.partialBytes(app, poland))
        // A part recorded for Belarus is ignored for Poland: no Range header is sent and the full
        // file installs.
        assertTrue(OfflineMapManager.downloadRegion(app, poland) {} is OfflineMapManager.DownloadResult.Success)
        assertNull(server.lastRange)
        assertArrayEquals(source.readBytes(), OfflineMapManager.mapFile(app).readBytes())

        // A server that ignores Range sends the whole file, which replaces the part.
        cancelledAt(poland, 1000)
        // The server now ignores Range and sends the whole body; the result still equals the
        // source, so the part was replaced rather than appended to.
        server.honourRange = false
        assertTrue(OfflineMapManager.downloadRegion(app, poland) {} is OfflineMapManager.DownloadResult.Success)
        assertEquals("bytes=1000-", server.lastRange)
        assertArrayEquals(source.readBytes(), OfflineMapManager.mapFile(app).readBytes())

        // A part of a file that has changed on the server since is not continued.
        server.honourRange = true
        server.chunkDelayMs = 100
        val first = launch(Dispatchers.IO) { OfflineMapManager.downloadRegion(app, poland) {} }
        // Busy-waits until some bytes reach the part, then cancels, leaving 1 to 199,999 bytes
        // kept.
        while (part.length() == 0L) Thread.sleep(5)
        first.cancelAndJoin()
        assertTrue(OfflineMapManager.partialBytes(app, poland) in 1 until 200_000)
        server.chunkDelayMs = 0
        // The source changes to 300,000 different bytes; the result must equal the new file, so
        // the stale part is not continued.
        source.writeBytes(Random(4).nextBytes(300_000))
        assertTrue(OfflineMapManager.downloadRegion(app, poland) {} is OfflineMapManager.DownloadResult.Success)
        assertArrayEquals(source.readBytes(), OfflineMapManager.mapFile(app).readBytes())

        // A file larger than the free space is refused before anything is written.
        RandomAccessFile(source, "rw").use { it.setLength(part.parentFile!!.usableSpace) }
        assertEquals(OfflineMapManager.DownloadResult.Error(text(R.string.offline_map_no_space)), OfflineMapManager.downloadRegion(app, poland) {})
        assertFalse(part.exists())

        // When the finished part cannot take the map's place, it is dropped.
        source.writeBytes(ByteArray(5000))
        OfflineMapManager.mapFile(app).delete()
        File(OfflineMapManager.mapFile(app), "in-the-way").mkdirs()
        assertEquals(OfflineMapManager.DownloadResult.Error("rename failed"), OfflineMapManager.downloadRegion(app, poland) {})
        // After the failed rename the part is gone and nothing is kept for resuming.
        assertFalse(part.exists())
        assertEquals(0L, OfflineMapManager.partialBytes(app, poland))
    }
}
