/*
 * Robolectric tests of TrackManager's rules without the UI: the minimum step between kept points,
 * the on-disk track index and its backup, recovery of an interrupted recording, nearest-point and
 * along-track distance lookups, formatting, and GPX output. Singletons are reset before each test.
 * Resetting them again mid-test forces the next call to read from the files under filesDir/tracks.
 */
package com.brilevik

import com.brilevik.AppRun.app
import com.brilevik.AppRun.text
import com.brilevik.TrackManager.TrackPoint
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackRulesTest {

    @Before
    fun fresh() = AppRun.resetSingletons()

    private val tracks get() = File(app.filesDir, "tracks")

    /** 1e-5 degrees of latitude is 1.11 m. */
    private fun north(metres: Double, time: Long = 0) = TrackPoint(55.0 + metres / 111_195.0, 37.0, time)

    /**
     * Records the points as one track and finishes it under the given name, returning whatever
     * finishRecording returns, including null.
     */
    private fun record(vararg points: TrackPoint, name: String = "Walk"): TrackManager.Track? {
        TrackManager.startRecording(app)
        points.forEach { TrackManager.appendPoint(app, it) }
        return TrackManager.finishRecording(app, name)
    }

    /**
     * Each step is measured from the last kept point. 7.9 m from 0 is dropped and 8.1 m is kept.
     * 16.0 is only 7.9 m past 8.1, so it is dropped too, leaving 2 points and 8.1 m. After
     * cancelRecording, appends return false.
     */
    @Test
    fun stepsUnderEightMetresAreDropped() {
        TrackManager.startRecording(app)
        assertTrue(TrackManager.appendPoint(app, north(0.0)))
        assertFalse(TrackManager.appendPoint(app, north(7.9)))
        assertTrue(TrackManager.appendPoint(app, north(8.1)))
        assertFalse(TrackManager.appendPoint(app, north(16.0)))
        val state = TrackManager.recordingState.value as TrackManager.RecordingState.Recording
        assertEquals(2, state.pointCount)
        assertEquals(8.1, state.distanceMeters, 0.01)
        TrackManager.cancelRecording(app)
        assertFalse(TrackManager.appendPoint(app, north(30.0)))
    }

    @Test
    fun indexIsWrittenAtomicallyAndReadBack() {
        val walk = record(north(0.0, 1_000), north(10.0, 61_000))!!
        AppRun.resetSingletons()
        assertEquals(listOf(walk), TrackManager.tracks(app))

        // An interrupted write leaves only the backup, which is still read.
        File(tracks, "tracks.json").renameTo(File(tracks, "tracks.json.bak"))
        AppRun.resetSingletons()
        assertEquals(listOf(walk), TrackManager.tracks(app))

        // A write that fails keeps the previous index, in memory and on disk.
        File(tracks, "tracks.json.new").mkdirs()
        assertFalse(TrackManager.rename(app, walk.id, "Renamed"))
        assertEquals("Walk", TrackManager.track(app, walk.id)!!.name)
        AppRun.resetSingletons()
        assertEquals("Walk", TrackManager.track(app, walk.id)!!.name)
    }

    @Test
    fun aHalfWrittenLastLineIsSkippedWhenTheTrackIsRecovered() {
        TrackManager.startRecording(app)
        TrackManager.appendPoint(app, north(0.0))
        TrackManager.appendPoint(app, north(10.0))
        val id = (TrackManager.recordingState.value as TrackManager.RecordingState.Recording).trackId
        // The app is killed in the middle of the next append.
        File(tracks, "track_$id.ndjson").appendText("{\"lat\": 55.0001")
        AppRun.resetSingletons()
        assertEquals(id, TrackManager.unfinishedRecordingId(app))
        // Recovery keeps the two complete lines and skips the partial one, both in the recovered
        // track's count and in the points read back.
        assertEquals(2, TrackManager.recoverUnfinished(app, id, "Recovered")!!.pointCount)
        assertEquals(2, TrackManager.points(app, id).size)
    }

    @Test
    fun nearestIndexAndDistanceToStart() {
        val points = listOf(north(0.0), north(10.0), north(20.0), north(10.0))
        assertEquals(-1, TrackManager.nearestIndex(emptyList(), 55.0, 37.0))
        assertEquals(2, TrackManager.nearestIndex(points, north(19.0).lat, 37.0))
        // Of equally near points the first wins.
        assertEquals(1, TrackManager.nearestIndex(points, north(11.0).lat, 37.0))
        assertEquals(0.0, TrackManager.distanceToStart(points, 0), 0.0)
        assertEquals(20.0, TrackManager.distanceToStart(points, 2), 0.01)
        assertEquals(30.0, TrackManager.distanceToStart(points, 3), 0.01)
    }

    /**
     * 999.9 m shows as 999 m, not rounded up, and kilometres start at exactly 1000. Durations drop
     * partial minutes: 59,999 ms is 0 min, 59 min 59.999 s is 59 min, and 125 min becomes 2 h 5
     * min.
     */
    @Test
    fun distancesAndDurations() {
        assertEquals(text(R.string.track_m, 999), TrackManager.formatDistance(app, 999.9))
        assertEquals(text(R.string.track_km, 1.0), TrackManager.formatDistance(app, 1000.0))
        assertEquals(text(R.string.track_min, 0), TrackManager.formatDuration(app, 59_999))
        assertEquals(text(R.string.track_min, 59), TrackManager.formatDuration(app, 59 * 60_000L + 59_999))
        assertEquals(text(R.string.track_h_min, 2, 5), TrackManager.formatDuration(app, 125 * 60_000L))
    }

    /**
     * 1,000 ms is 00:00:01Z, and 90,061,000 ms is one day plus 1 h 1 min 1 s. Altitude 0.0 is
     * expected to give no ele element, while 150.5 gives one. The final parse throws if the output
     * is not well-formed XML.
     */
    @Test
    fun gpxEscapesTheNameAndWritesUtcTimes() {
        val track = TrackManager.Track(1, "Fox & \"Hound\" <'inn'>", 0, 0, 0.0, 2)
        val gpx = TrackManager.toGpx(track, listOf(TrackPoint(55.0, 37.0, 1_000, altitude = 0.0), TrackPoint(55.1, 37.1, 90_061_000, altitude = 150.5)))
        assertTrue(gpx.contains("<name>Fox &amp; &quot;Hound&quot; &lt;&apos;inn&apos;&gt;</name>"))
        assertTrue(gpx.contains("<trkpt lat=\"55.0\" lon=\"37.0\"><time>1970-01-01T00:00:01Z</time></trkpt>"))
        assertTrue(gpx.contains("<trkpt lat=\"55.1\" lon=\"37.1\"><ele>150.5</ele><time>1970-01-02T01:01:01Z</time></trkpt>"))
        javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(gpx.byteInputStream())
    }
}
