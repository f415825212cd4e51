/*
 * Checks the rules behind points and location fixes without driving the UI, each test starting
 * from reset singletons. Points go through PointManager, with extra data in PointDBHelper. A
 * blocked points file must leave both the in-memory list and the database unchanged. The location
 * tests feed synthetic fixes straight into onLocationChanged and read the derived fields. The last
 * test steps KalmanFilter by hand and checks its variance arithmetic.
 */
package com.brilevik

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.brilevik.AppRun.app
import com.brilevik.AppRun.text
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PointRulesTest {

    @Before
    fun fresh() = AppRun.resetSingletons()

    /**
     * Every point shares one position; only the name and id vary.
     */
    private fun point(name: String, id: Long) = MushroomPoint(id = id, name = name, latitude = 55.0, longitude = 37.0)

    private fun fix(lat: Double, accuracy: Float, provider: String = LocationManager.GPS_PROVIDER) = Location(provider).apply {
        latitude = lat
        longitude = 37.0
        this.accuracy = accuracy
        // Stamps each fix with the current elapsed-realtime clock, so it counts as a fresh fix.
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /** Makes the points file unwritable: AtomicFile cannot create its ".new" file over a folder. */
    private fun blockPointsFile() = File(app.filesDir, "mushroom_points.json.new").mkdirs()

    @Test
    fun nameRules() {
        // Surrounding spaces are trimmed, "/" becomes "-", and a "/" date suffix is appended.
        val saved = PointManager.savePoint(app, point(" Oak/birch ", 1)) as SavePointResult.Success
        assertTrue(saved.point.name.startsWith("Oak-birch/"))
        // 41 characters are refused with the limit 40 in the message; exactly 40 are accepted.
        assertEquals(text(R.string.name_too_long, 40), (PointManager.savePoint(app, point("x".repeat(41), 2)) as SavePointResult.Error).message)
        assertTrue(PointManager.savePoint(app, point("x".repeat(40), 3)) is SavePointResult.Success)
        // The duplicate check ignores case, and the message quotes the name as typed.
        assertEquals(text(R.string.duplicate_name, "OAK-BIRCH"), (PointManager.savePoint(app, point("OAK-BIRCH", 4)) as SavePointResult.Error).message)

        val date = PointManager.getDateFromPointName(saved.point)
        // Renaming replaces only the base name and keeps the original date suffix.
        val renamed = PointManager.renamePoint(app, saved.point, "Pine") as RenamePointResult.Success
        assertEquals("Pine/$date", renamed.point.name)
        // A case-only change of the point's own name is not a duplicate.
        assertTrue(PointManager.renamePoint(app, renamed.point, "pine") is RenamePointResult.Success)
        assertEquals(text(R.string.enter_point_name), (PointManager.renamePoint(app, renamed.point, "   ") as RenamePointResult.Error).message)
        // Clashes with the 40-character point saved above.
        assertEquals(text(R.string.duplicate_name, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx"),
            (PointManager.renamePoint(app, renamed.point, "x".repeat(40)) as RenamePointResult.Error).message)
    }

    @Test
    fun saveRenameAndDeleteRollBackWhenTheFileCannotBeWritten() {
        val kept = (PointManager.savePoint(app, point("Kept", 1)) as SavePointResult.Success).point
        blockPointsFile()
        // Once the file is blocked, save, rename and delete all fail.
        assertEquals(text(R.string.storage_write_error), (PointManager.savePoint(app, point("Lost", 2)) as SavePointResult.Error).message)
        assertTrue(PointManager.renamePoint(app, kept, "Other") is RenamePointResult.Error)
        assertFalse(PointManager.deletePoint(app, kept))
        // The list still holds only the first point, and PointDBHelper keeps the row for id 1 but
        // never gained one for id 2.
        assertEquals(listOf(kept), PointManager.getPoints())
        assertNull(PointDBHelper(app).getPointData("2"))
        assertNotNull(PointDBHelper(app).getPointData("1"))
    }

    @Test
    fun unreadablePointsFileIsKeptAside() {
        PointManager.savePoint(app, point("Gone", 1))
        File(app.filesDir, "mushroom_points.json").writeText("{not json")
        // Unparseable JSON loads as an empty list, and the bad file is moved aside under a
        // ".unreadable_" name with its content intact.
        PointManager.loadFromFile(app)
        assertTrue(PointManager.getPoints().isEmpty())
        val aside = app.filesDir.listFiles()!!.single { it.name.startsWith("mushroom_points.json.unreadable_") }
        assertEquals("{not json", aside.readText())
    }

    @Test
    fun coordinateTexts() {
        // Accepted: comma, space or semicolon separators, a "geo:" prefix and surrounding words.
        for (accepted in listOf("55.751244, 37.618423", "55.751244,37.618423", "55.751244 37.618423",
                "geo:-33.8688;151.2093", "Point: 55.75, 37.61 (copied)")) {
            assertNotNull(accepted, CoordinateTextParser.parseLatLonFromClipboardText(accepted))
        }
        assertEquals(-33.8688 to 151.2093, CoordinateTextParser.parseLatLonFromClipboardText("geo:-33.8688;151.2093"))
        // Rejected: empty text, a single number, plain words, a latitude over 90 and a longitude
        // over 180.
        for (rejected in listOf("", "55.75", "near the old oak", "95.0, 37.0", "55.0, 181.0")) {
            assertNull(rejected, CoordinateTextParser.parseLatLonFromClipboardText(rejected))
        }
    }

    @Test
    fun locationFixRules() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = EnhancedLocationService(app)
        service.startLocationUpdates()

        // The fix is not used, but rawGpsAccuracy still records its 40 m.
        service.onLocationChanged(fix(55.0, 40f))
        assertNull("a fix over 30 m is dropped", service.enhancedLocation)
        assertEquals(40f, service.rawGpsAccuracy)

        service.onLocationChanged(fix(55.0, 8f))
        assertEquals(EnhancedLocationService.FixSource.GPS, service.lastFixSource)
        // A network fix after a GPS fix is ignored, so the latitude stays 55.0.
        service.onLocationChanged(fix(55.01, 50f, LocationManager.NETWORK_PROVIDER))
        assertEquals("network is suppressed after GPS", 55.0, service.enhancedLocation!!.latitude, 1e-9)

        // Under five samples the saving location is the mean of at least three when it reaches 28 m.
        repeat(2) { service.onLocationChanged(fix(55.0, 8f)) }
        // With three good samples the saving location is the synthetic "weighted" mean.
        assertEquals("weighted", service.locationForSaving!!.provider)
        repeat(2) { service.onLocationChanged(fix(55.0, 8f)) }
        assertEquals(5, service.goodHistorySize)
        // After five good samples the saving accuracy must reach 22 m or better.
        assertTrue(service.locationForSaving!!.accuracy <= 22f)

        // Samples scattered too widely give no mean and fall back to the enhanced location.
        val wide = EnhancedLocationService(app).apply { startLocationUpdates() }
        // 0.0006° of latitude is about 67 m of spread.
        listOf(55.0, 55.0006, 55.0).forEach { wide.onLocationChanged(fix(it, 8f)) }
        assertEquals(wide.enhancedLocation, wide.locationForSaving)
        service.stopLocationUpdates()
        wide.stopLocationUpdates()
    }

    @Test
    fun kalmanFilterSmoothsAndResets() {
        val filter = KalmanFilter()
        assertFalse(filter.isInitialized())
        filter.initialize(55.0, 37.0, 10.0, 0)
        // Equal variances put the estimate halfway to the fix.
        assertEquals(55.00005, filter.update(55.0001, 37.0, 10.0, 0).first, 1e-9)
        // Two variances of 100 (10 m squared) give a gain of 0.5, leaving a variance of 100 × 100
        // / 200 = 50.
        assertEquals(50.0, filter.variance, 1e-9)
        // A second of walking adds 9 m² of uncertainty before the next fix.
        filter.update(55.00005, 37.0, 10.0, 1000)
        // Prior 50 + 9 = 59 combined with 100 gives 5900 / 159 ≈ 37.1.
        assertEquals(59.0 * 100.0 / 159.0, filter.variance, 1e-9)
        filter.reset()
        assertFalse(filter.isInitialized())
    }
}
