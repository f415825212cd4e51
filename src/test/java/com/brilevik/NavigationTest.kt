/*
 * Robolectric tests of guidance to a saved point, fed by shadow compass sensors, GPS fixes from
 * AppRun.gpsFix and a shadowed TextToSpeech engine. navigate saves a point 0.001° north of (55,
 * 37), about 111 m away, and opens NavigationFragment from its list row. heading plays a flat
 * phone facing a given magnetic direction and advances the clock. Tests that want a true heading
 * subtract the local declination first. Later tests drive VoiceAssistant, CompassService and
 * EnhancedLocationService directly, without the navigation screen, and each voice test must call
 * speechReady after the engine is created.
 */
package com.brilevik

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import com.brilevik.AppRun.app
import com.brilevik.AppRun.click
import com.brilevik.AppRun.fragment
import com.brilevik.AppRun.gpsFix
import com.brilevik.AppRun.idle
import com.brilevik.AppRun.rows
import com.brilevik.AppRun.startApp
import com.brilevik.AppRun.text
import com.brilevik.AppRun.toast
import com.brilevik.AppRun.view
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    @Before
    fun fresh() = AppRun.resetSingletons()

    private val sensors get() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Lazy, so one sensor pair serves each test as both the registered sensors and the source of
     * every event.
     */
    private val accelerometer by lazy { ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER) }
    private val magnetometer by lazy { ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD) }

    /** Starts the app with a point 111 m north of (55, 37) and taps it in the point list. */
    private fun navigate(): MainActivity {
        val activity = startApp()
        // The sensors are added after the app starts but before the navigation screen opens.
        shadowOf(sensors).addSensor(accelerometer)
        shadowOf(sensors).addSensor(magnetometer)
        // 0.001° of latitude is about 111 m due north of (55, 37).
        PointManager.savePoint(app, MushroomPoint(id = 1, name = "Boletus", latitude = 55.001, longitude = 37.0))
        click(activity, R.id.btn_image_navigate)
        // A row click, unlike the row's edit button, opens navigation.
        rows(activity)[0].performClick()
        idle()
        assertTrue(fragment(activity) is NavigationFragment)
        return activity
    }

    /** The phone lies flat with its top towards [degrees] from magnetic north. */
    private fun heading(degrees: Double, wait: Long = 6000) {
        // Gravity lies along z, so the phone is flat. The horizontal field is (-30 sin θ, 30 cos
        // θ): θ = 0 points it along the top edge, and θ = 90 gives (-30, 0), north to the phone's
        // left, so the top faces east.
        val rad = Math.toRadians(degrees)
        // Sixty readings per sensor, then the default 6000 ms of clock, let smoothed readings
        // settle on the new heading.
        repeat(60) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, 9.81f)).build())
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(magnetometer, floatArrayOf((-30 * sin(rad)).toFloat(), (30 * cos(rad)).toFloat(), -40f)).build()
            )
        }
        idle(wait)
    }

    /** The text-to-speech engine made last reports that it is ready. */
    private fun speechReady(): TextToSpeech =
        ShadowTextToSpeech.getLastTextToSpeechInstance().also { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }

    /**
     * Declination at (55, 37) at the current shadow time; tests subtract it to turn a true heading
     * into the magnetic one the sensors report.
     */
    private val declination get() = GeomagneticField(55f, 37f, 0f, ShadowSystem.currentTimeMillis()).declination.toDouble()

    private fun shown(activity: MainActivity, id: Int) = view<TextView>(activity, id).text.toString()

    @Test
    fun guidanceToThePoint() {
        val activity = navigate()
        assertTrue(shown(activity, R.id.tv_going_to_point).endsWith(": Boletus"))
        gpsFix(55.0, 37.0, 5f)
        // True heading 75°: the point lies due north, 75° to the left, and the direction is shown
        // as east.
        heading(75 - declination)
        // About 111 m with one decimal; the separator may be a point or a comma, and the unit is
        // "м".
        assertTrue(shown(activity, R.id.tv_distance).matches(Regex("""${text(R.string.distance)}: 111[.,]\dм""")))
        assertEquals("${text(R.string.target_azimuth)}: 0°", shown(activity, R.id.tv_azimuth))
        assertTrue(shown(activity, R.id.tv_direction_hint).endsWith(text(R.string.left)))
        assertEquals("${text(R.string.direction)}: ${text(R.string.east)}", shown(activity, R.id.tv_current_direction))
        val normal = view<TextView>(activity, R.id.tv_distance).currentTextColor

        // 11 m away the distance is highlighted; within 7 m the point is reached.
        repeat(10) { gpsFix(55.0009, 37.0, 5f) }
        assertTrue(view<TextView>(activity, R.id.tv_distance).currentTextColor != normal)
        assertFalse(shown(activity, R.id.tv_direction_hint).endsWith(text(R.string.destination_reached)))
        // At the point itself the hint reads that the destination is reached.
        repeat(10) { gpsFix(55.001, 37.0, 5f) }
        assertTrue(shown(activity, R.id.tv_direction_hint).endsWith(text(R.string.destination_reached)))

        click(activity, R.id.btn_back)
        assertTrue(fragment(activity) is PointSelectionFragment)
    }

    @Test
    fun compassModeSwapsTheContainers() {
        val activity = navigate()
        val direction = view<View>(activity, R.id.direction_container)
        val compass = view<View>(activity, R.id.compass_container)
        click(activity, R.id.tv_compass_label)
        assertTrue(view<Switch>(activity, R.id.switch_navigation_mode).isChecked)
        assertEquals(View.GONE, direction.visibility)
        assertEquals(View.VISIBLE, compass.visibility)
        click(activity, R.id.tv_direction_label)
        assertEquals(View.VISIBLE, direction.visibility)
        assertEquals(View.GONE, compass.visibility)
    }

    @Test
    fun gpsStatusLine() {
        val activity = navigate()
        // After 3.1 s with no fix the status shows red.
        idle(3100)
        assertTrue(shown(activity, R.id.tv_gps_status).startsWith("🔴 ${text(R.string.gps_no_fix)}"))
        // A 20 m fix gives yellow with its accuracy; six 4 m fixes then give the accurate status.
        gpsFix(55.0, 37.0, 20f)
        assertTrue(shown(activity, R.id.tv_gps_status).startsWith("🟡 ${text(R.string.gps_fix_available)} (20м)"))
        repeat(6) { gpsFix(55.0, 37.0, 4f) }
        assertTrue(shown(activity, R.id.tv_gps_status).startsWith("✅ ${text(R.string.gps_accurate)}"))
    }

    @Test
    fun voiceGuidance() {
        val activity = navigate()
        val button = view<ImageButton>(activity, R.id.btn_voice_assistant_direction)
        // Before the engine reports ready, the button only warns that voice is unavailable.
        button.performClick()
        assertEquals(text(R.string.voice_not_available), toast())

        val tts = speechReady()
        button.performClick()
        idle()
        assertEquals(text(R.string.voice_assistant_on), toast())
        // Robolectric records the started service without running it, so the test builds and
        // starts it from the same intent.
        val started = shadowOf(app).nextStartedService
        assertEquals(VoiceAssistantForegroundService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(VoiceAssistantForegroundService::class.java, started).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        assertEquals(text(R.string.voice_assistant_enabled), shadowOf(tts).lastSpokenText)

        gpsFix(55.0, 37.0, 5f)
        // The first fix announces the 111 m distance.
        assertEquals(text(R.string.voice_target_distance, 111), shadowOf(tts).lastSpokenText)
        idle(7000)
        // Seven seconds on, a fix 11 m further north gives a walking direction towards the point,
        // so the command is to go straight.
        gpsFix(55.0001, 37.0, 5f)
        assertTrue(shadowOf(tts).lastSpokenText.startsWith(text(R.string.voice_straight)))
        repeat(5) { gpsFix(55.001, 37.0, 5f) }
        assertEquals(text(R.string.destination_reached), shadowOf(tts).lastSpokenText)

        // A second click stops the service.
        button.performClick()
        idle()
        assertEquals(VoiceAssistantForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        val heard = shadowOf(tts).spokenTextList.size
        idle(7000)
        gpsFix(55.0, 37.0, 5f)
        // After switching off, the last thing spoken is the disabled message, and a later fix adds
        // nothing.
        assertEquals(text(R.string.voice_assistant_disabled), shadowOf(tts).lastSpokenText)
        assertEquals(heard, shadowOf(tts).spokenTextList.size)
    }

    @Test
    fun voiceStaysOnAcrossARotation() {
        val activity = navigate()
        speechReady()
        view<ImageButton>(activity, R.id.btn_voice_assistant_direction).performClick()
        // Earlier starts are cleared, so the check below sees only a start made after recreation.
        shadowOf(app).clearStartedServices()
        // recreate rebuilds the activity as on a rotation; the new activity makes a new engine,
        // which speechReady then readies.
        val rotated = AppRun.main.recreate().get()
        idle()
        speechReady()
        assertEquals(VoiceAssistantForegroundService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        assertEquals(text(R.string.voice_assistant_on), view<ImageButton>(rotated, R.id.btn_voice_assistant_direction).contentDescription)
    }

    @Test
    fun noArrivalBeforeTheFirstFix() {
        val activity = navigate()
        val tts = speechReady()
        view<ImageButton>(activity, R.id.btn_voice_assistant_direction).performClick()
        // With no fix the distance stays empty, no arrival is declared, and only the enabled
        // message is spoken.
        idle(1000)
        assertEquals("", shown(activity, R.id.tv_distance))
        assertFalse(shown(activity, R.id.tv_direction_hint).endsWith(text(R.string.destination_reached)))
        assertEquals(listOf(text(R.string.voice_assistant_enabled)), shadowOf(tts).spokenTextList)
    }

    @Test
    fun mapHeadingConeIsCentredOnTheHeading() {
        shadowOf(sensors).addSensor(accelerometer)
        shadowOf(sensors).addSensor(magnetometer)
        // Online mode is set before start, so the map comes up with the overlay under test.
        OfflineMapManager.setMapMode(app, OfflineMapManager.MapMode.ONLINE)
        val activity = startApp()
        gpsFix(55.0, 37.0, 5f)
        // True heading east, where canvas angle 0 points.
        heading(90 - declination)
        val arcStarts = mutableListOf<Float>()
        // Records where each arc starts instead of drawing it.
        val canvas = object : Canvas() {
            override fun drawArc(oval: RectF, startAngle: Float, sweepAngle: Float, useCenter: Boolean, paint: Paint) {
                arcStarts += startAngle
            }
        }
        val map = AppRun.map(activity)
        // The overlay is picked out by class name, and exactly one must match.
        map.overlays.single { it.javaClass.simpleName == "CustomLocationOverlay" }.draw(canvas, map, false)
        // A 45° cone around the heading, east: canvas angles -22.5 to 22.5.
        assertEquals(-22.5f, arcStarts.first(), 1f)
    }

    @Test
    fun directionHintBandsAndSmoothingAcrossNorth() {
        val activity = navigate()
        gpsFix(55.0, 37.0, 5f)
        // The point lies due north, so the hint follows minus the heading.
        for ((diff, hint) in listOf(
            0 to R.string.exactly_straight, 3.5 to R.string.almost_straight,
            20 to R.string.slightly_right, -20 to R.string.slightly_left, 50 to R.string.right, -50 to R.string.left,
            120 to R.string.turn_right, -120 to R.string.turn_left, 165 to R.string.u_turn_right, -165 to R.string.u_turn_left,
        )) {
            // For example, diff 50 gives a heading of 310°, which leaves the northern point 50° to
            // the right.
            heading(-diff.toDouble() - declination)
            assertTrue("$diff", shown(activity, R.id.tv_direction_hint).endsWith(text(hint)))
        }

        heading(350 - declination)
        val seen = mutableListOf<Int>()
        // Turning from 350° to 10° across north; readings sampled every 150 ms for 3 s must stay
        // within 340–20°, so the smoothing takes the short way through north.
        heading(10 - declination)
        repeat(20) {
            idle(150)
            seen += shown(activity, R.id.tv_current_azimuth).substringAfter(": ").removeSuffix("°").toInt()
        }
        assertTrue("$seen", seen.all { it >= 340 || it <= 20 })

        // With the point behind, a heading that crosses its opposite keeps the hint behind.
        heading(179 - declination)
        // No wait, so sampling starts right after the heading crosses 180°.
        heading(181 - declination, wait = 0)
        val behind = List(20) { idle(150); shown(activity, R.id.tv_direction_hint) }
        assertTrue("$behind", behind.all { it.endsWith(text(R.string.u_turn_left)) || it.endsWith(text(R.string.u_turn_right)) })
    }

    private fun voiceAssistant(): Pair<VoiceAssistant, TextToSpeech> {
        // Fine location is granted first, since the assistant is used here without the activity.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        // The language MainActivity stores on a first start on an English phone.
        app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit().putString("app_language", "en").commit()
        // initialize comes first so that an engine exists for speechReady to report ready.
        val assistant = VoiceAssistant(app).apply { initialize() }
        val tts = speechReady()
        assistant.setEnabled(true)
        return assistant to tts
    }

    @Test
    fun voiceCommandsFollowTheWalkingDirection() {
        val (assistant, tts) = voiceAssistant()
        for ((target, command) in listOf(
            Pair(55.01, 37.0) to R.string.voice_straight, Pair(55.0, 37.02) to R.string.voice_right,
            Pair(55.0, 36.98) to R.string.voice_left, Pair(54.99, 37.0) to R.string.voice_turn_around,
        )) {
            // A new target each round. The two fixes 7 s apart, the second about 11 m north, set
            // the walking direction to north. Targets north, east, west and south of (55, 37) then
            // give straight, right, left and turn around.
            assistant.setTargetPoint(target.first, target.second)
            idle(7000)
            gpsFix(55.0, 37.0, 5f)
            idle(7000)
            gpsFix(55.0001, 37.0, 5f)
            assertTrue(shadowOf(tts).lastSpokenText, shadowOf(tts).lastSpokenText.startsWith(text(command)))
        }
    }

    @Test
    fun voiceAccuracyGateAndArrivalOnceUntil20mAway() {
        val (assistant, tts) = voiceAssistant()
        assistant.setTargetPoint(55.001, 37.0)
        idle(2000)
        // Fixes lie over 3 m apart: the assistant asks for updates every 3 m.
        gpsFix(55.0, 37.0, 30f)
        idle(2000)
        gpsFix(55.00004, 37.0, 40f)
        // A 30 m fix warns about accuracy once; the 40 m fix that follows adds no second warning.
        assertEquals(listOf(text(R.string.voice_gps_low_accuracy, 30)), shadowOf(tts).spokenTextList.filter { it.contains("accuracy") })
        idle(2000)
        gpsFix(55.00008, 37.0, 5f)
        // A 5 m fix then announces that accuracy is good.
        assertTrue(shadowOf(tts).spokenTextList.contains(text(R.string.voice_gps_ok_accuracy, 5)))

        // Each fix comes 2 s after the last.
        fun at(lat: Double) { idle(2000); gpsFix(lat, 37.0, 5f) }
        fun arrivals() = shadowOf(tts).spokenTextList.count { it == text(R.string.destination_reached) }
        at(55.001)
        // 55.00096 is about 4 m away, still inside, so arrival is announced only once.
        at(55.00096)
        assertEquals(1, arrivals())
        at(55.00087) // 14 m away
        // Coming back from 14 m does not announce again; arrival is repeated only after moving
        // over 20 m away.
        at(55.001)
        assertEquals(1, arrivals())
        at(55.0007) // 33 m away
        at(55.001)
        // After 33 m away, returning announces arrival a second time.
        assertEquals(2, arrivals())
    }

    @Test
    fun compassDeclinationAndDistanceBearing() {
        shadowOf(sensors).addSensor(accelerometer)
        shadowOf(sensors).addSensor(magnetometer)
        val compass = CompassService(app).apply { startCompass() }
        // Magnetic heading 0, so the reported azimuth is the declination alone, wrapped into
        // 0–360.
        heading(0.0)
        fun place(lat: Double, lon: Double) = Location(android.location.LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon }
        // West of Greenwich at (40, -75) the declination is negative, so the azimuth shows as 360
        // plus it.
        compass.updateDeclination(place(40.0, -75.0))
        val west = GeomagneticField(40f, -75f, 0f, ShadowSystem.currentTimeMillis()).declination
        assertTrue(west < 0)
        assertEquals(360 + west, compass.getCurrentAzimuth(), 0.5f)
        // Only the first location sets the declination.
        compass.updateDeclination(place(55.0, 37.0))
        assertEquals(360 + west, compass.getCurrentAzimuth(), 0.5f)
        compass.stopCompass()

        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val location = EnhancedLocationService(app).apply { startLocationUpdates() }
        val north = MushroomPoint(id = 1, name = "n", latitude = 55.001, longitude = 37.0)
        // With no location yet, distance and bearing both come back as 0.
        assertEquals(0f, location.calculateDistance(north))
        assertEquals(0f, location.calculateBearing(north))
        // Feeds a fix straight to the service; 0.001° of latitude is about 111.3 m.
        location.onLocationChanged(place(55.0, 37.0).apply { accuracy = 5f })
        assertEquals(111.3f, location.calculateDistance(north), 0.2f)
        assertEquals(0f, location.calculateBearing(north), 0.1f)
        // Points east, south and west of (55, 37) give bearings of 90, 180 and 270°.
        assertEquals(90f, location.calculateBearing(north.copy(latitude = 55.0, longitude = 37.001)), 0.1f)
        assertEquals(180f, location.calculateBearing(north.copy(latitude = 54.999)), 0.1f)
        assertEquals(270f, location.calculateBearing(north.copy(latitude = 55.0, longitude = 36.999)), 0.1f)
        location.stopLocationUpdates()
    }
}
