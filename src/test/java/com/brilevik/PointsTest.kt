/*
 * Drives MainActivity through the point features, starting from reset singletons each time. Points
 * are created from the add form at the current GPS fix, from pasted coordinates, and by a long
 * press on the map. Results are then read back from PointManager, the map's markers and the list
 * rows. Helpers click the topmost dialog's positive button and idle the looper after each step so
 * posted work lands before assertions.
 */
package com.brilevik

import android.app.AlertDialog.BUTTON_NEGATIVE
import android.app.AlertDialog.BUTTON_NEUTRAL
import android.app.AlertDialog.BUTTON_POSITIVE
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.brilevik.AppRun.app
import com.brilevik.AppRun.dialog
import com.brilevik.AppRun.idle
import com.brilevik.AppRun.map
import com.brilevik.AppRun.mapChildren
import com.brilevik.AppRun.markers
import com.brilevik.AppRun.rows
import java.io.File
import java.io.ObjectOutputStream
import com.brilevik.AppRun.click
import com.brilevik.AppRun.fragment
import com.brilevik.AppRun.gpsFix
import com.brilevik.AppRun.startApp
import com.brilevik.AppRun.text
import com.brilevik.AppRun.toast
import com.brilevik.AppRun.view
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PointsTest {

    @Before
    fun fresh() = AppRun.resetSingletons()

    private fun tapMarker(activity: MainActivity, title: String) {
        // single fails unless exactly one marker has this title. The listener sits in osmdroid's
        // private field, so reflection calls it as a tap would.
        val marker = markers(activity).single { it.title == title }
        val listener = Marker::class.java.getDeclaredField("mOnMarkerClickListener").apply { isAccessible = true }
        (listener.get(marker) as Marker.OnMarkerClickListener).onMarkerClick(marker, map(activity))
        idle()
    }

    /**
     * The nanoTime default gives successive saves distinct ids.
     */
    private fun save(name: String, lat: Double = 55.75, lon: Double = 37.61, id: Long = System.nanoTime()) =
        PointManager.savePoint(app, MushroomPoint(id = id, name = name, latitude = lat, longitude = lon))

    private fun pressPositive() {
        dialog().getButton(BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun rowText(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    @Test
    fun addPointAtTheCurrentFix() {
        val activity = startApp()
        click(activity, R.id.btn_image_add)
        assertTrue(fragment(activity) is AddPointFragment)
        view<EditText>(activity, R.id.et_point_name).setText("Boletus")
        click(activity, R.id.btn_save)
        // Saving before any fix only shows a toast.
        assertEquals(text(R.string.wait_gps_fix), toast())
        repeat(2) { gpsFix(55.751244, 37.618423, 5f) }
        click(activity, R.id.btn_save)
        // Two 5 m fixes are not enough to save; after four more and 1.1 s of idling, the
        // coordinates show the accuracy.
        assertEquals("accuracy not yet stable", text(R.string.gps_low_accuracy), toast())
        repeat(4) { gpsFix(55.751244, 37.618423, 5f) }
        AppRun.idle(1100)
        assertTrue(view<TextView>(activity, R.id.tv_coordinates).text.toString().contains("(±5м)"))

        click(activity, R.id.btn_save)

        val point = PointManager.getPoints().single()
        // The stored name gets a dd.mm.yyyy suffix, while the marker title shows only the base
        // name.
        assertTrue(point.name.matches(Regex("""Boletus/\d\d\.\d\d\.\d{4}""")))
        assertTrue(toast()!!.startsWith(text(R.string.point_saved)))
        assertTrue(fragment(activity) is MapFragment)
        assertEquals("Boletus", markers(activity).single { it.title == "Boletus" }.title)
    }

    @Test
    fun createPointFromPastedCoordinates() {
        val activity = startApp()
        click(activity, R.id.btn_image_add)
        click(activity, R.id.btn_create_from_clipboard)
        val dialog = dialog()
        val name = dialog.findViewById<EditText>(R.id.et_dialog_point_name)!!
        val coordinates = dialog.findViewById<EditText>(R.id.et_dialog_coordinates)!!

        // Checks run in order, each with its own toast: a missing name, then empty coordinates,
        // then unreadable coordinates.
        pressPositive()
        assertEquals(text(R.string.enter_point_name), toast())
        name.setText("Chanterelles")
        pressPositive()
        assertEquals(text(R.string.coordinates_field_empty), toast())
        coordinates.setText("near the old oak")
        pressPositive()
        assertEquals(text(R.string.clipboard_invalid_coordinates), toast())
        assertTrue(dialog.isShowing)

        coordinates.setText("55.751244,37.618423")
        pressPositive()
        assertFalse(dialog.isShowing)
        val point = PointManager.getPoints().single()
        assertEquals(55.751244, point.latitude, 1e-9)
        assertEquals(37.618423, point.longitude, 1e-9)
        assertTrue(fragment(activity) is MapFragment)
    }

    @Test
    fun createPointByLongPressOnTheMap() {
        val activity = startApp()
        val map = map(activity)
        val events = map.overlays.filterIsInstance<MapEventsOverlay>().single()
        // The geo point under pixel (100, 120) is computed before the press at that same pixel, so
        // the marker must land there.
        val where = map.projection.fromPixels(100, 120)
        events.onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 120f, 0), map)
        idle()
        val dialog = dialog()
        pressPositive()
        // A missing name keeps the dialog open.
        assertTrue(dialog.isShowing)
        assertEquals(text(R.string.enter_point_name), toast())

        AppRun.views<EditText>(dialog.window!!.decorView).single().setText("Morels")
        pressPositive()
        assertFalse(dialog.isShowing)
        val marker = markers(activity).single { it.title == "Morels" }
        assertEquals(where.latitude, marker.position.latitude, 1e-9)
        assertEquals(where.longitude, marker.position.longitude, 1e-9)
    }

    @Test
    fun mapOpensOnTheLastKnownLocation() {
        // Online mode shows the map so that its center can be read.
        OfflineMapManager.setMapMode(app, OfflineMapManager.MapMode.ONLINE)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(
            LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.75; longitude = 37.61 }
        )
        val activity = startApp()
        assertEquals(55.75, map(activity).mapCenter.latitude, 1e-5)
        assertEquals(37.61, map(activity).mapCenter.longitude, 1e-5)
    }

    @Test
    fun mapFollowsTheFixesUntilTheUserPans() {
        OfflineMapManager.setMapMode(app, OfflineMapManager.MapMode.ONLINE)
        val activity = startApp()
        gpsFix(55.0, 37.0, 5f)
        idle(5000)
        gpsFix(55.001, 37.0, 5f)
        // The second fix recenters the map within 1.1 s.
        idle(1100)
        assertEquals(55.001, map(activity).mapCenter.latitude, 1e-5)
        // After the drag and 3.1 s of idling, a new fix no longer moves the center.
        map(activity).scrollBy(300, 0) // a drag, as the map's gesture detector passes it on
        idle(3100)
        gpsFix(55.002, 37.0, 5f)
        idle(1100)
        assertEquals(55.001, map(activity).mapCenter.latitude, 1e-5)
    }

    @Test
    fun markersOpenThePointDialogAndPointsZoomsToThem() {
        val activity = startApp()
        val allPoints = mapChildren(activity).filterIsInstance<Button>().single { it.text == text(R.string.points) }
        allPoints.performClick()
        // With no points, the Points button only shows a toast.
        assertEquals(text(R.string.no_points), toast())

        save("Porcini", 55.0, 37.0)
        activity.navigateToHome()
        idle()
        assertEquals(1, markers(activity).size)
        mapChildren(activity).filterIsInstance<Button>().single { it.text == text(R.string.points) }.performClick()
        idle()
        // With one point, the button zooms to level 17.
        assertEquals(17.0, map(activity).zoomLevelDouble, 0.0)

        tapMarker(activity, "Porcini")
        val message = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The marker dialog lists the coordinates and the creation date. Its neutral button opens
        // the editor and its positive button opens navigation.
        assertTrue(message.contains("55"))
        assertTrue(message.contains(text(R.string.creation_date)))
        dialog().getButton(BUTTON_NEUTRAL).performClick()
        idle()
        assertTrue(fragment(activity) is PointEditorFragment)

        activity.navigateToHome()
        idle()
        tapMarker(activity, "Porcini")
        pressPositive()
        assertTrue(fragment(activity) is NavigationFragment)
    }

    @Test
    fun pointListSearchesDeletesEditsAndNavigates() {
        val activity = startApp()
        save("Boletus", id = 1)
        save("Chanterelles", id = 2)
        val media = File(app.filesDir, "point_2_hq_photo.jpg").apply { writeText("jpeg") }
        // Links point 2 to a media file so that deleting the point can be checked to remove both
        // the database row and the file.
        PointDBHelper(app).savePointData(PointData("2", "Chanterelles", "by the pond", media.path))
        click(activity, R.id.btn_image_navigate)
        assertTrue(fragment(activity) is PointSelectionFragment)
        assertEquals(listOf("Boletus", "Chanterelles"), rows(activity).map { rowText(it, R.id.tv_point_name) })
        // Coordinates show four decimals with either separator, depending on locale.
        assertTrue(rowText(rows(activity)[0], R.id.tv_point_coordinates).matches(Regex("""55[.,]7500, 37[.,]6100""")))

        // Search matches a substring regardless of case; no match shows nothing_found.
        view<EditText>(activity, R.id.et_search).setText("chan")
        assertEquals(listOf("Chanterelles"), rows(activity).map { rowText(it, R.id.tv_point_name) })
        view<EditText>(activity, R.id.et_search).setText("truffle")
        assertEquals(text(R.string.nothing_found), toast())
        view<EditText>(activity, R.id.et_search).setText("")

        rows(activity)[1].findViewById<View>(R.id.btn_delete_point).performClick()
        idle()
        pressPositive()
        assertEquals(listOf("Boletus"), rows(activity).map { rowText(it, R.id.tv_point_name) })
        assertEquals(1, PointManager.getPoints().size)
        assertNull(PointDBHelper(app).getPointData("2"))
        assertFalse(media.exists())

        // The photo button opens the editor, while a row click opens navigation.
        rows(activity)[0].findViewById<View>(R.id.btn_take_photo).performClick()
        idle()
        assertTrue(fragment(activity) is PointEditorFragment)
        activity.navigateToPointSelection()
        idle()
        rows(activity)[0].performClick()
        idle()
        assertTrue(fragment(activity) is NavigationFragment)
    }

    @Test
    fun pointsPersistAndTheLegacyFileIsMigratedOnce() {
        val legacy = File(app.filesDir, "mushroom_points.dat")
        // Writes a Java-serialized list as the legacy points file.
        ObjectOutputStream(legacy.outputStream()).use {
            it.writeObject(arrayListOf(MushroomPoint(id = 7, name = "Old/01.09.2020", latitude = 54.0, longitude = 28.0)))
        }
        startApp()
        assertEquals(listOf("Old/01.09.2020"), PointManager.getPoints().map { it.name })
        // On start the legacy point is imported and its file renamed with a ".migrated" suffix.
        assertFalse(legacy.exists())
        assertTrue(File(app.filesDir, "mushroom_points.dat.migrated").exists())

        save("Fresh")
        // After a restart both points remain and "Old" appears once, so the import did not run
        // again.
        startApp()
        assertEquals(listOf("Old", "Fresh"), PointManager.getPoints().map { PointManager.getBaseName(it) })
    }
}
