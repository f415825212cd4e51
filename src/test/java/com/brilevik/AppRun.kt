package com.brilevik

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Test helpers: start the app as a user does and drive it with fixes, taps and dialogs. */
object AppRun {
    /**
     * The Application Robolectric made for the current test.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The app's singletons outlive a test's Application; each test starts them afresh. */
    fun resetSingletons() {
        // Activities left from before would go on collecting the app-wide state flows.
        started.forEach { runCatching { it.pause().stop().destroy() } }
        started.clear()
        // The shared helper is closed and dropped, so the next use opens the database of the new
        // Application.
        PointDBHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }
            .let { (it.get(null) as PointDBHelper?)?.close(); it.set(null, null) }
        // Dropping the cache stops tracks of an earlier test from being seen.
        TrackManager::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(TrackManager, null)
        // FileProvider keeps the folders of the first Application it saw.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as HashMap<*, *>).clear() }
        // Flows go back to their starting values, so a new activity does not react to an old
        // recording, track or download.
        TrackManager.recordingState.value = TrackManager.RecordingState.Idle
        TrackManager.trackToShow.value = null
        TrackManager.backtrackTrack.value = null
        OfflineMapManager.downloadState.value = OfflineMapManager.DownloadState.Idle
        // In-memory points are cleared, so the next load reads only this test's files.
        PointManager::class.java.getDeclaredField("points").apply { isAccessible = true }
            .let { (it.get(PointManager) as MutableList<*>).clear() }
    }

    fun idle(ms: Long = 0) {
        // Moves the paused main looper's clock forward by ms, then runs everything that is due.
        if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The launcher's next screen, once its loading animation has run. */
    fun splashHandsOver(): Pair<Activity, Intent> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Real time, not looper time: the loop idles and sleeps until the splash starts an
        // activity, and fails after 10 s.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(splash).nextStartedActivity?.let { return splash to it }
            check(System.currentTimeMillis() < deadline) { "splash never finished" }
            // Lets real time pass for work the looper clock does not drive.
            Thread.sleep(20)
        }
    }

    /** The controller of the last MainActivity started, e.g. to recreate it. */
    lateinit var main: org.robolectric.android.controller.ActivityController<MainActivity>
    /**
     * Every MainActivity started, so resetSingletons can shut all of them down.
     */
    private val started = mutableListOf<org.robolectric.android.controller.ActivityController<MainActivity>>()

    /** Splash, then the EULA accepted through its button when it is shown, then the map screen. */
    fun startApp(grantLocation: Boolean = true): MainActivity {
        resetSingletons()
        // Without the grant, the app starts as if location permission were refused.
        if (grantLocation) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        var next = splashHandsOver().second
        // The EULA is handed over to only while it is not yet accepted, as in a fresh Application.
        if (next.component?.className == EulaActivity::class.java.name) {
            val eula = Robolectric.buildActivity(EulaActivity::class.java, next).setup().get()
            eula.findViewById<View>(R.id.btn_accept).performClick()
            next = shadowOf(eula).nextStartedActivity
        }
        // Built from the intent the splash or the EULA produced, so it starts as it does for a
        // user.
        main = Robolectric.buildActivity(MainActivity::class.java, next).setup().also { started += it }
        idle()
        // Starts made during launch are cleared, so tests see only those caused by their own
        // actions.
        shadowOf(main.get()).clearNextStartedActivities()
        return main.get()
    }

    fun fragment(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!

    fun <T : View> view(activity: MainActivity, id: Int): T = fragment(activity).requireView().findViewById(id)

    fun click(activity: MainActivity, id: Int) {
        view<View>(activity, id).performClick()
        idle()
    }

    /** A GPS fix from the LocationManager shadow, one second after the previous one. */
    fun gpsFix(lat: Double, lon: Double, accuracy: Float, provider: String = LocationManager.GPS_PROVIDER) {
        // The clock moves 1.1 s first, so two calls give fixes 1100 ms apart, each newer than the
        // last.
        idle(1100)
        val location = Location(provider).apply {
            latitude = lat
            longitude = lon
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // Delivered to the listeners registered with the shadow for this provider.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        idle()
    }

    /**
     * Depth-first, each view before its children.
     */
    fun allViews(root: View): List<View> = listOf(root) +
        if (root is android.view.ViewGroup) (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else emptyList()

    inline fun <reified T : View> views(root: View): List<T> = allViews(root).filterIsInstance<T>()

    /** The children of the map screen's map container: the MapView and the map buttons. */
    fun mapChildren(activity: MainActivity): List<View> {
        val container = view<android.widget.FrameLayout>(activity, R.id.map_container)
        return (0 until container.childCount).map { container.getChildAt(it) }
    }

    fun map(activity: MainActivity) = mapChildren(activity).filterIsInstance<MapView>().single()

    fun markers(activity: MainActivity): List<Marker> = map(activity).overlays.filterIsInstance<Marker>()

    /** The rows of the point list, laid out as on a phone screen. */
    fun rows(activity: MainActivity): List<View> {
        val list = view<androidx.recyclerview.widget.RecyclerView>(activity, R.id.rv_points)
        // A fixed 480×800 px measure and layout make the RecyclerView create rows without a
        // window.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Taps the row of the latest list dialog whose label is [label]. */
    fun pick(label: String) {
        val list = dialog().listView
        // Throws NoSuchElementException when no row has that label.
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        idle()
    }

    /**
     * Fails when there is no latest dialog or it is not an AlertDialog.
     */
    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Null when no toast has been shown.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun text(id: Int, vararg args: Any): String = app.getString(id, *args)
}
