/*
 * Robolectric tests of the main screen's settings dialog, back-button handling,
 * location-permission results, and the GPS status line and dialog. Each test starts the app
 * through AppRun helpers after its singletons are reset. It drives views by id with performClick
 * and calls idle() so queued main-looper work finishes before it asserts. The settings and apply
 * helpers open the dialog from btn_settings; apply also sets spinners and presses tv_apply, then
 * returns the activity the controller holds, so recreation shows up as a change of identity.
 * Expected texts come from string resources through text(...), except where a specific translation
 * or colour is checked.
 */
package com.brilevik

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brilevik.AppRun.app
import com.brilevik.AppRun.click
import com.brilevik.AppRun.dialog
import com.brilevik.AppRun.fragment
import com.brilevik.AppRun.idle
import com.brilevik.AppRun.startApp
import com.brilevik.AppRun.text
import com.brilevik.AppRun.toast
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Runs before each test so that state held in app-wide singletons by an earlier test cannot
     * change this test's results.
     */
    @Before
    fun fresh() = AppRun.resetSingletons()

    /**
     * Restores the JVM default locale after every test, in case the language switch in
     * settingsDialog changed it, because the other tests compare against resource strings.
     */
    @After
    fun english() = Locale.setDefault(Locale.US)

    /**
     * Opens the settings dialog from the main screen and returns it. The idle() is needed so that
     * the dialog opened by the click is shown before dialog() is asked for it.
     */
    private fun settings(activity: MainActivity): AlertDialog {
        activity.findViewById<View>(R.id.btn_settings).performClick()
        idle()
        return dialog()
    }

    /**
     * Reads a TextView inside the current dialog by id. The !! makes a missing view fail the test
     * at once.
     */
    private fun dialogText(id: Int) = dialog().findViewById<TextView>(id)!!.text.toString()

    /**
     * Changes settings through the dialog and presses apply. Only spinners given a non-null index
     * are touched, so apply(activity) with no arguments applies unchanged settings. The
     * controller's activity is returned rather than the argument, because a change may recreate
     * the activity and callers compare the two by identity.
     */
    private fun apply(activity: MainActivity, language: Int? = null, theme: Int? = null): MainActivity {
        val dialog = settings(activity)
        language?.let { dialog.findViewById<Spinner>(R.id.languageSpinner)!!.setSelection(it) }
        theme?.let { dialog.findViewById<Spinner>(R.id.themeSpinner)!!.setSelection(it) }
        dialog.findViewById<View>(R.id.tv_apply)!!.performClick()
        idle()
        return AppRun.main.get()
    }

    @Test
    fun settingsDialog() {
        val activity = startApp()
        settings(activity)
        assertEquals("BrileVik v1.0", dialogText(R.id.tv_app_name))
        // The website row must launch an ACTION_VIEW intent. Robolectric records the intent
        // instead of opening it, and nextStartedActivity reads it back.
        dialog().findViewById<View>(R.id.tv_website_link)!!.performClick()
        val site = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals("https://mushroom.example", site.dataString)
        // Each button opens a dialog that is identified by its AlertDialog title. Settings is
        // opened again before the second button, since the newest dialog is then the tracks one.
        dialog().findViewById<Button>(R.id.btn_tracks)!!.performClick()
        idle()
        assertEquals(text(R.string.track_btn), dialogText(androidx.appcompat.R.id.alertTitle))
        settings(activity).findViewById<Button>(R.id.btn_import_export)!!.performClick()
        idle()
        assertEquals(text(R.string.import_export), dialogText(androidx.appcompat.R.id.alertTitle))

        // Pressing apply without any change must keep the same activity instance, while each real
        // change below must yield a new one.
        assertSame("nothing changed: no recreation", activity, apply(activity))

        // Spinner index 0 is expected to select Russian. The new activity's resources then return
        // Russian strings, including the map-mode line on the map screen.
        val russian = apply(activity, language = 0)
        assertNotSame(activity, russian)
        assertEquals("Настройки", russian.getString(R.string.settings))
        assertEquals("Карта выключена", AppRun.view<TextView>(russian, R.id.tv_map_mode).text)

        // Theme index 1 is expected to be the light theme. This is checked through the resolved
        // ngFoneColor attribute of the recreated activity, then in a fresh start, then in
        // ThemeManager's current theme.
        val light = apply(russian, theme = 1)
        assertNotSame(russian, light)
        assertEquals(0xFFF5F5F5.toInt(), light.themeColor(R.attr.ngFoneColor))
        // The choice is kept for the next start.
        assertEquals(0xFFF5F5F5.toInt(), startApp().themeColor(R.attr.ngFoneColor))
        assertEquals(ThemeManager.AppTheme.LIGHT, ThemeManager.getCurrentTheme(app))
    }

    /**
     * Two back presses from the home screen must leave exactly one exit confirmation showing.
     * Cancel keeps the activity, and later the positive button finishes it.
     */
    @Test
    fun leavingAndBack() {
        val activity = startApp()
        fun back() {
            activity.onBackPressedDispatcher.onBackPressed()
            idle()
        }
        // getShownDialogs also lists dialogs that were shown earlier and since dismissed, hence
        // the isShowing filter; a second dialog stacked on top would make the count 2.
        fun exitDialogs() = ShadowDialog.getShownDialogs().count { it.isShowing }
        back()
        back()
        assertEquals(1, exitDialogs())
        assertEquals(text(R.string.exit_confirm_message), dialogText(android.R.id.message))
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(activity.isFinishing)

        // The saved point gives startNavigation a target. Back from navigation is expected to
        // return to the map. Back from the screen opened by btn_image_navigate is blocked with a
        // toast and leaves PointSelectionFragment in place.
        PointManager.savePoint(app, MushroomPoint(id = 1, name = "Boletus", latitude = 55.0, longitude = 37.0))
        activity.startNavigation(PointManager.getPoints()[0])
        idle()
        back()
        assertTrue(fragment(activity) is MapFragment)
        click(activity, R.id.btn_image_navigate)
        back()
        assertEquals(text(R.string.use_app_buttons), toast())
        assertTrue(fragment(activity) is PointSelectionFragment)

        // From the home screen again, back followed by the positive button confirms the exit,
        // which must finish the activity.
        activity.navigateToHome()
        idle()
        back()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    /**
     * The test starts without location permission, so the activity asks for it at launch. The same
     * request is answered three times. The first two result arrays are identical and both denied,
     * so their different outcomes can only come from the grants set on the application between the
     * calls.
     */
    @Test
    fun locationPermission() {
        val activity = startApp(grantLocation = false)
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
        idle()
        assertEquals(text(R.string.permission_required), toast())
        val first = fragment(activity)
        assertTrue(first is MapFragment)

        // With only coarse location granted, the activity is expected to ask for precise location
        // in a dialog instead of showing the permission toast.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
        idle()
        assertEquals(text(R.string.precise_location_title), dialogText(androidx.appcompat.R.id.alertTitle))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // 0 is PackageManager.PERMISSION_GRANTED. Once fine location is granted, the map fragment
        // must be a new instance, compared by identity with the one shown before.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, 0))
        idle()
        assertEquals(text(R.string.permission_granted), toast())
        assertTrue(fragment(activity) is MapFragment)
        assertTrue("the map is rebuilt", fragment(activity) !== first)
    }

    /**
     * The GPS line must reflect the provider state when the activity returns, not only at
     * creation. With GPS off at start the line ends with the disabled text, and after a stop and
     * restart with GPS on it is empty.
     */
    @Test
    fun gpsLineIsCheckedAgainOnReturn() {
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val activity = startApp()
        val line = activity.findViewById<TextView>(R.id.tv_gps_status)
        assertTrue(line.text.endsWith(text(R.string.gps_disabled)))

        // GPS turned on in the location settings, then back to the app.
        AppRun.main.pause().stop()
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        AppRun.main.restart().start().resume()
        idle()
        assertEquals("", line.text.toString())
    }

    /**
     * A fix with 6 m horizontal and 9 m vertical accuracy is sent before the dialog opens. Then a
     * GNSS status of 10 GPS satellites arrives, 8 of them used in the fix, so the dialog is
     * expected to show 8 of 10, good quality and an accurate overall state.
     */
    @Test
    fun gpsStatusDialog() {
        val activity = startApp()
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.0
            longitude = 37.0
            accuracy = 6f
            verticalAccuracyMeters = 9f
        })
        activity.findViewById<View>(R.id.tv_gps_status).performClick()
        idle()
        // The addSatellite arguments follow GnssStatus.Builder: constellation, svid, C/N0 of 30
        // dB-Hz, elevation 45, azimuth 90, ephemeris and almanac present, usedInFix only for svids
        // 1 to 8, and no carrier frequency or baseband C/N0.
        val satellites = GnssStatus.Builder().apply {
            for (i in 1..10) addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30f, 45f, 90f, true, true, i <= 8, false, 0f, false, 0f)
        }.build()
        shadowOf(locations).sendGnssStatus(satellites)
        idle()
        assertEquals(text(R.string.gps_status_provider, text(R.string.gps_status_on)), dialogText(R.id.tv_gps_provider))
        assertEquals(text(R.string.gps_status_satellites, 8, 10), dialogText(R.id.tv_satellites))
        assertEquals(text(R.string.gps_status_quality, text(R.string.gps_status_good)), dialogText(R.id.tv_satellite_quality))
        assertEquals(text(R.string.gps_status_horizontal, text(R.string.track_m, 6)), dialogText(R.id.tv_horizontal_accuracy))
        assertEquals(text(R.string.gps_status_vertical, text(R.string.track_m, 9)), dialogText(R.id.tv_vertical_accuracy))
        assertEquals(text(R.string.gps_status_mode, text(R.string.gps_status_on)), dialogText(R.id.tv_location_mode))
        assertEquals(text(R.string.gps_accurate), dialogText(R.id.tv_overall_status))
        assertEquals(text(R.string.gps_status_hint_ok), dialogText(R.id.tv_recommendation))

        // Refresh is checked without idle(), so the dialog must re-read the provider state
        // synchronously on the click. With GPS now off, both the provider line and the hint
        // change.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        dialog().findViewById<View>(R.id.btn_refresh)!!.performClick()
        assertEquals(text(R.string.gps_status_provider, text(R.string.gps_status_off)), dialogText(R.id.tv_gps_provider))
        assertEquals(text(R.string.gps_status_hint_off), dialogText(R.id.tv_recommendation))

        // Open settings must launch the system location settings screen, and Close must dismiss
        // the dialog.
        dialog().findViewById<View>(R.id.btn_open_settings)!!.performClick()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        dialog().findViewById<View>(R.id.btn_close)!!.performClick()
        assertFalse(dialog().isShowing)
    }
}
