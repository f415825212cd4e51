/*
 * Robolectric tests of track features driven through the map screen. They cover recording through
 * the foreground service, the recording menu's close, discard and stop actions, and recovery of a
 * recording left by a dead process. They also cover a saved track's list actions: show, walk back,
 * rename, export to GPX and delete. The menu opens from the track button among the map's children,
 * and items are chosen by label with pick. Fixes come from gpsFix and are checked through
 * TrackManager state, map overlays, the status line and toasts. Robolectric only records started
 * services, so startRecording builds TrackRecordingService itself.
 */
package com.brilevik

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brilevik.AppRun.app
import com.brilevik.AppRun.dialog
import com.brilevik.AppRun.gpsFix
import com.brilevik.AppRun.idle
import com.brilevik.AppRun.map
import com.brilevik.AppRun.mapChildren
import com.brilevik.AppRun.pick
import com.brilevik.AppRun.startApp
import com.brilevik.AppRun.text
import com.brilevik.AppRun.toast
import com.brilevik.AppRun.view
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TracksTest {

    @Before
    fun fresh() = AppRun.resetSingletons()

    /**
     * Finds the one Button among the map's children whose label ends with the track label.
     * endsWith allows a prefix such as the recording dot checked in recordTrack. single fails if
     * there is no match or more than one.
     */
    private fun trackButton(activity: MainActivity) =
        mapChildren(activity).filterIsInstance<Button>().single { it.text.endsWith(text(R.string.track_btn)) }

    private fun trackMenu(activity: MainActivity) {
        trackButton(activity).performClick()
        idle()
    }

    /**
     * Presses a button on the newest dialog and lets the work it queues run.
     */
    private fun button(which: Int) {
        dialog().getButton(which).performClick()
        idle()
    }

    /** Start in the track menu, then the foreground service as the system would run it. */
    private fun startRecording(activity: MainActivity): TrackRecordingService {
        trackMenu(activity)
        pick(text(R.string.track_start))
        assertEquals(text(R.string.track_started), toast())
        // The intent recorded by the app's service start is used to create the service and deliver
        // one start command, with flags 0 and start id 1.
        val intent = shadowOf(app).nextStartedService
        assertEquals(TrackRecordingService::class.java.name, intent.component!!.className)
        return Robolectric.buildService(TrackRecordingService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun lines(activity: MainActivity) = map(activity).overlays.filterIsInstance<Polyline>()

    /** A saved track of three points 12.8 m apart going north-east from (55, 37). */
    private fun savedTrack(name: String = "Morning"): TrackManager.Track {
        TrackManager.startRecording(app)
        // The points are 60 s apart, so the track lasts 2 min. Two 12.8 m steps total 25.6 m,
        // which the list shows as 25 m.
        for (i in 0..2) TrackManager.appendPoint(app, TrackManager.TrackPoint(55.0 + i * 0.0001, 37.0 + i * 0.0001, 1_000L + i * 60_000))
        return TrackManager.finishRecording(app, name)!!
    }

    /**
     * With fine location denied, starting must request it and start no service. After the grant,
     * the close second fix is dropped. The kept points at 0, 11.1 and 22.2 m give 3 points, one
     * line of 3 points and a status of 22 m, 0 min. The button also gains a dot prefix and turns
     * red.
     */
    @Test
    fun recordTrack() {
        val activity = startApp()
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        trackMenu(activity)
        pick(text(R.string.track_start))
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        val service = startRecording(activity)
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        gpsFix(55.0, 37.0, 5f)
        gpsFix(55.00005, 37.0, 5f) // 5.6 m: dropped
        gpsFix(55.0001, 37.0, 5f)
        gpsFix(55.0002, 37.0, 5f)
        assertEquals(3, TrackManager.recordedPoints.size)
        assertEquals(3, lines(activity).single().actualPoints.size)
        val status = view<TextView>(activity, R.id.tv_track_status)
        assertTrue(status.isShown)
        assertEquals(text(R.string.track_recording_status, text(R.string.track_m, 22), text(R.string.track_min, 0)), status.text)
        assertTrue(trackButton(activity).text.startsWith("●"))
        assertEquals(Color.RED, trackButton(activity).currentTextColor)
    }

    /**
     * A single fix shows 0 m and 0 min in the menu. Close keeps recording. Discard asks first, and
     * confirming stops the service and deletes the recording's ndjson file.
     */
    @Test
    fun recordingDialogDiscardsAfterAsking() {
        val activity = startApp()
        startRecording(activity)
        gpsFix(55.0, 37.0, 5f)
        val id = (TrackManager.recordingState.value as TrackManager.RecordingState.Recording).trackId
        trackMenu(activity)
        assertEquals(text(R.string.track_info, text(R.string.track_m, 0), text(R.string.track_min, 0)),
            dialog().findViewById<TextView>(android.R.id.message)!!.text)
        button(AlertDialog.BUTTON_NEGATIVE) // Close
        assertTrue(TrackManager.isRecording)

        trackMenu(activity)
        button(AlertDialog.BUTTON_NEUTRAL) // Discard
        assertEquals(text(R.string.track_discard_confirm), dialog().findViewById<TextView>(android.R.id.message)!!.text)
        button(AlertDialog.BUTTON_POSITIVE)
        assertFalse(TrackManager.isRecording)
        assertEquals(TrackRecordingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(File(app.filesDir, "tracks/track_$id.ndjson").exists())
    }

    /**
     * Stopping with one point saves nothing and shows the too-short toast. Stopping with two
     * points saves a track under the default name, hides the status line and stops the service.
     */
    @Test
    fun stopAndSaveOrTooShort() {
        val activity = startApp()
        startRecording(activity)
        gpsFix(55.0, 37.0, 5f)
        trackMenu(activity)
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(text(R.string.track_too_short), toast())
        assertTrue(TrackManager.tracks(app).isEmpty())

        startRecording(activity)
        gpsFix(55.0, 37.0, 5f)
        gpsFix(55.0001, 37.0, 5f)
        val status = view<TextView>(activity, R.id.tv_track_status)
        assertTrue(status.isShown)
        trackMenu(activity)
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(text(R.string.track_saved_title), toast())
        assertFalse("the recording line goes", status.isShown)
        assertEquals(TrackRecordingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(TrackManager.defaultName(app), TrackManager.tracks(app).single().name)
        assertEquals(2, TrackManager.tracks(app).single().pointCount)
    }

    /**
     * Starting the app while a recording is still open is expected to offer it. Accepting saves
     * its 2 points. Declining a second, one-point recording deletes its file and leaves only the
     * first track.
     */
    @Test
    fun unfinishedRecordingIsOffered() {
        startApp()
        TrackManager.startRecording(app)
        TrackManager.appendPoint(app, TrackManager.TrackPoint(55.0, 37.0, 1_000))
        TrackManager.appendPoint(app, TrackManager.TrackPoint(55.0001, 37.0, 2_000))
        startApp() // the app died while recording
        assertEquals(text(R.string.track_recovered_message), dialog().findViewById<TextView>(android.R.id.message)!!.text)
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(2, TrackManager.tracks(app).single().pointCount)

        TrackManager.startRecording(app)
        TrackManager.appendPoint(app, TrackManager.TrackPoint(55.0, 37.0, 3_000))
        val orphan = (TrackManager.recordingState.value as TrackManager.RecordingState.Recording).trackId
        startApp()
        button(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(File(app.filesDir, "tracks/track_$orphan.ndjson").exists())
        assertEquals(1, TrackManager.tracks(app).size)
    }

    /**
     * Every list action goes through the menu again and selects the row by its full label: the
     * name, a newline, then the info line of 25 m and 2 min for savedTrack.
     */
    @Test
    fun trackListShowWalkBackRenameExportAndDelete() {
        val track = savedTrack()
        val activity = startApp()
        trackMenu(activity)
        pick(text(R.string.track_list))
        val row = "Morning\n" + text(R.string.track_info, text(R.string.track_m, 25), text(R.string.track_min, 2))
        pick(row)

        pick(text(R.string.track_show_on_map))
        assertEquals(track.id, TrackManager.trackToShow.value)
        assertEquals(3, lines(activity).single().actualPoints.size)
        assertEquals("Morning", map(activity).overlays.filterIsInstance<Marker>().single().title)
        trackMenu(activity)
        pick(text(R.string.track_hide))
        assertNull(TrackManager.trackToShow.value)
        assertTrue(lines(activity).isEmpty())

        // With the map on, the track is fitted into view, and fixes reach the map for walking back.
        view<View>(activity, R.id.tv_mode_online).performClick()
        idle()
        // Confirms the dialog that switching the map on opens.
        button(AlertDialog.BUTTON_POSITIVE)
        trackMenu(activity)
        pick(text(R.string.track_list))
        pick(row)
        pick(text(R.string.track_show_on_map))
        idle(2000) // the fit is animated
        // The fit is expected to centre on the middle of the track, 55.0001, 37.0001, within
        // 0.00005 degrees, at a zoom above 15.
        assertEquals(55.0001, map(activity).mapCenter.latitude, 0.00005)
        assertEquals(37.0001, map(activity).mapCenter.longitude, 0.00005)
        assertTrue(map(activity).zoomLevelDouble > 15)

        trackMenu(activity)
        pick(text(R.string.track_list))
        pick(row)
        pick(text(R.string.track_backtrack))
        assertEquals(text(R.string.backtrack_started), toast())
        // Three fixes at the track's end give the backtrack status with 25 m back along the track,
        // and a second line is drawn.
        repeat(3) { gpsFix(55.0002, 37.0002, 5f) }
        val status = view<TextView>(activity, R.id.tv_track_status)
        assertEquals(text(R.string.backtrack_status, text(R.string.track_m, 25)), status.text)
        assertEquals(2, lines(activity).size)
        // Fixes 0.001 degrees east of the end are about 111,195 × cos 55° × 0.001 ≈ 63.8 m away.
        // The status shows 63 m off the track with 25 m still to go.
        repeat(9) { gpsFix(55.0002, 37.0012, 5f) }
        assertEquals(text(R.string.backtrack_off_track, text(R.string.track_m, 63), text(R.string.track_m, 25)), status.text)
        trackMenu(activity)
        pick(text(R.string.track_hide))
        assertNull(TrackManager.backtrackTrack.value)
        assertTrue(lines(activity).isEmpty())

        trackMenu(activity)
        pick(text(R.string.track_list))
        pick(row)
        pick(text(R.string.track_rename))
        // The rename dialog holds exactly one EditText, found by type among the dialog's views.
        AppRun.views<EditText>(dialog().window!!.decorView).single().setText("Evening")
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Evening", TrackManager.track(app, track.id)!!.name)

        trackMenu(activity)
        pick(text(R.string.track_list))
        pick(row.replace("Morning", "Evening"))
        pick(text(R.string.track_export_gpx))
        // Export asks for a destination with ACTION_CREATE_DOCUMENT, titled after the current
        // name. The result is answered with a file Uri in the cache directory, so the written GPX
        // can be parsed and its 3 trkpt elements counted.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertEquals("Evening.gpx", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        val gpx = File(app.cacheDir, "picked.gpx")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(gpx)))
        idle()
        assertEquals(text(R.string.track_exported), toast())
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(gpx)
        assertEquals(3, doc.getElementsByTagName("trkpt").length)

        trackMenu(activity)
        pick(text(R.string.track_list))
        pick(row.replace("Morning", "Evening"))
        // Delete asks for confirmation, and after confirming no track is left.
        pick(text(R.string.track_delete))
        button(AlertDialog.BUTTON_POSITIVE)
        assertTrue(TrackManager.tracks(app).isEmpty())
    }
}
