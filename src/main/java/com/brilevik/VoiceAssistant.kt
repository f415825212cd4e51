/*
 * Speaks walking guidance toward one target coordinate, built from GPS fixes, step-counter events
 * and text-to-speech. initialize() loads the saved on/off flag and creates a wake lock, but the
 * location listener, step sensor and speech only start inside the asynchronous TextToSpeech
 * callback, which also re-applies a saved "on" through setEnabled. Each accurate fix goes through
 * processLocation: it announces arrival within 7 m, seeds a baseline on the first fix and starts a
 * 7-second handler tick, then runs analyzeMovement when 7 s have passed or 10 steps were counted.
 * analyzeMovement compares the heading of the last walked segment with the bearing to the target,
 * plays a raw audio clip for straight, left, right or turn around, and then speaks the distance no
 * more than once every 28 s. All of this shares the fields below, and setTargetPoint, setEnabled
 * and reset clear the parts that must start over.
 */
package com.brilevik

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.Toast

import androidx.core.content.ContextCompat

import java.util.Locale

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * The same instance is passed to requestLocationUpdates, registerListener, removeUpdates and
 * unregisterListener. Of the listener callbacks, only onLocationChanged and onSensorChanged do any
 * work.
 */
class VoiceAssistant(private val context: Context) : LocationListener, SensorEventListener {

    private var textToSpeech: TextToSpeech? = null
    private var locationManager: LocationManager? = null
    private var sensorManager: SensorManager? = null
    private var stepSensor: Sensor? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set to true only in the successful TextToSpeech callback and back to false in shutdown. It
     * gates speech, fix handling and setEnabled.
     */
    private var isInitialized = false
    /**
     * Can become true before initialization only through loadSettings or restoreState. setEnabled
     * stores false whenever initialization has not finished.
     */
    private var isEnabled = false
    /**
     * Counts step events inside the current 10-second window. It is cleared when the window
     * expires or after it has triggered an analysis.
     */
    private var stepCount = 0
    private var lastStepResetTime = 0L
    /**
     * Latch so arrival is spoken once. It is cleared when the distance grows past RE_ARM_DISTANCE
     * or when a new target is set.
     */
    private var destinationAnnounced = false
    /**
     * Keeps the low-accuracy warning to one per stretch of poor fixes, and the recovery message to
     * one per recovery.
     */
    private var isWaitingForAccuracy = false
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Carries the 7-second checkForUpdate tick and the 500 ms delayed distance phrase.
     * removeCallbacksAndMessages(null) cancels both.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Target in degrees, 0.0 until setTargetPoint is called. Every distance and bearing to the
     * target is measured against these two fields.
     */
    private var targetLatitude = 0.0
    private var targetLongitude = 0.0

    /**
     * previousLocation is the start of the segment being judged, and currentLocation is the newest
     * accepted fix since then. analyzeMovement moves current into previous once a segment has been
     * judged.
     */
    private var previousLocation: Location? = null
    private var currentLocation: Location? = null

    private var lastUpdateTime = 0L

    /**
     * Degrees in [0, 360), clockwise from north, as calculateBearing returns them.
     */
    private var movementAzimuth = 0f
    private var azimuthToTarget = 0f

    /**
     * Epoch milliseconds of the last spoken distance. 0 lets the next distance phrase through at
     * once.
     */
    private var lastDistanceAnnouncedAt = 0L

    /**
     * currentLanguage is read from the app settings. appliedTtsLanguage records which language the
     * TTS locale was last set for, and stays empty until the TTS callback sets it.
     */
    private var currentLanguage = "ru"
    private var appliedTtsLanguage = ""

    companion object {
        private const val TAG = "VoiceAssistant"
        private const val PREFS_NAME = "VoiceAssistantPrefs"
        private const val WAKE_LOCK_TAG = "VoiceAssistant:WakeLock"
        private const val PREF_ENABLED = "voice_enabled"
        /**
         * Milliseconds between ticks, and the minimum gap between time-driven analyses in
         * processLocation.
         */
        private const val UPDATE_INTERVAL = 7000L
        private const val MIN_STEPS = 10
        /**
         * Fixes with no accuracy, or with an accuracy radius above 25 m, are dropped before any
         * guidance.
         */
        private const val MIN_ACCURACY = 25.0f
        /**
         * Together with RE_ARM_DISTANCE this forms a hysteresis band. Between 7 m and 20 m the
         * arrival latch stays set, so jitter near the target does not repeat the announcement.
         */
        private const val DESTINATION_THRESHOLD = 7.0f
        private const val RE_ARM_DISTANCE = 20.0f
        /**
         * A shorter segment produces no command and keeps the old baseline, so the segment keeps
         * growing until it reaches 5 m.
         */
        private const val MIN_MOVEMENT_DISTANCE = 5.0
        private const val CORRECTION_THRESHOLD = 135.0f
        /**
         * The getDirection bands are: a difference of at most 15° is straight, above 15° and below
         * 135° is left or right, and 135° or more is turn around.
         */
        private const val TURN_AROUND_THRESHOLD = 135.0f
        private const val STRAIGHT_THRESHOLD = 15.0f
        /**
         * Minimum gap between spoken distance phrases. Direction commands themselves are not
         * limited by it.
         */
        private const val DISTANCE_TTS_MIN_INTERVAL_MS = 28000L
    }

    /**
     * Stops speech and tracking and clears the position, step and timing state. It leaves the
     * target, isEnabled and the TTS engine as they are.
     */
    fun reset() {
        stop()

        previousLocation = null
        currentLocation = null

        stepCount = 0
        destinationAnnounced = false
        isWaitingForAccuracy = false

        lastUpdateTime = 0L
        lastStepResetTime = 0L

        lastDistanceAnnouncedAt = 0L

        handler.removeCallbacksAndMessages(null)

        Log.d(TAG, "Voice assistant reset")
    }

    /**
     * The third flag is true only when both target coordinates are nonzero.
     */
    fun getState(): VoiceAssistantState {
        return VoiceAssistantState(
            isEnabled,
            isInitialized,
            targetLatitude != 0.0 && targetLongitude != 0.0
        )
    }

    /**
     * Copies only the enabled flag, with no side effects. If this runs before TTS is ready, the
     * init callback applies it via setEnabled(true). After that point it does not start the
     * service or location updates.
     */
    fun restoreState(state: VoiceAssistantState) {
        isEnabled = state.isEnabled
        Log.d(TAG, "Voice assistant state restored: enabled=$isEnabled")
    }

    /**
     * The synchronous part loads the saved flag and language and creates the wake lock. Everything
     * that needs speech happens in the TextToSpeech callback. The early return relies on
     * isInitialized, which only that callback sets.
     */
    fun initialize() {
        if (isInitialized) return

        try {
            loadSettings()
            currentLanguage = getCurrentLanguage()

            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG)

            // Until this callback reports SUCCESS, isInitialized is false, so every speakTTS call
            // is dropped.
            textToSpeech = TextToSpeech(context) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    isInitialized = true
                    currentLanguage = getCurrentLanguage()
                    // The locale is recorded as applied here, so speakTTS does not set it again
                    // until the app language changes.
                    setupLanguage()
                    appliedTtsLanguage = currentLanguage
                    setupSpeechParameters()
                    setupLocationManager()
                    setupStepSensor()

                    // setupLocationManager must run first, because startLocationUpdates
                    // dereferences locationManager with !!. The permission message is heard only
                    // if isEnabled is already true, since speakTTS checks that flag.
                    if (hasLocationPermission()) {
                        startLocationUpdates()
                        Log.i(TAG, "Voice assistant initialized successfully")
                    } else {
                        Log.w(TAG, "No location permission for voice assistant")
                        speakTTS(getString(R.string.voice_permission_needed))
                    }
                    // An "on" saved or restored before speech was ready takes effect now, with the
                    // foreground service and wake lock that turning voice on starts.
                    if (isEnabled) {
                        // Clearing the flag first makes setEnabled read wasEnabled as false, so
                        // its start branch runs.
                        isEnabled = false
                        setEnabled(true)
                    }
                } else {
                    Log.e(TAG, "TextToSpeech initialization failed")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing voice assistant", e)
        }
    }

    /**
     * Cancels the pending tick and any delayed distance phrase, and drops the baseline. The next
     * accurate fix then seeds a new one and restarts the tick. Zeroing the limiter lets the first
     * distance after a command be spoken at once.
     */
    fun setTargetPoint(latitude: Double, longitude: Double) {
        handler.removeCallbacksAndMessages(null)

        targetLatitude = latitude
        targetLongitude = longitude

        previousLocation = null
        currentLocation = null
        stepCount = 0
        destinationAnnounced = false
        lastDistanceAnnouncedAt = 0L

        Log.d(TAG, "Target point set: $latitude, $longitude")

        if (hasLocationPermission()) {
            speakTTS(getString(R.string.target_set_waiting_gps))
        } else {
            speakTTS(getString(R.string.target_set_location_permission))
        }
    }

    private fun setupLocationManager() {
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * Runs at initialization and again on every enable; disabling unregisters it. Without a step
     * counter, stepsEnough never becomes true and analysis depends on time alone.
     */
    private fun setupStepSensor() {
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        stepSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)

        stepSensor?.let { sensor ->
            sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
            Log.d(TAG, "Step sensor registered")
        } ?: run {
            Log.w(TAG, "Step sensor not available")
        }
    }

    /**
     * This and checkLocationPermission test the same ACCESS_FINE_LOCATION permission. One uses
     * ContextCompat, the other calls Context directly.
     */
    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun checkLocationPermission(): Boolean {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * Uses the GPS provider only, asking for fixes at least 2000 ms and 3 m apart, with this
     * object as the listener. It requires setupLocationManager to have run.
     */
    private fun startLocationUpdates() {
        if (!checkLocationPermission()) {
            Log.w(TAG, "Location permission not granted")
            speakTTS(getString(R.string.location_permission_denied))
            return
        }

        try {
            locationManager!!.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                2000L,
                3f,
                this
            )
            Log.d(TAG, "High accuracy GPS tracking started")
        } catch (e: SecurityException) {
            Log.e(TAG, "Security exception: Location permission denied", e)
            speakTTS(getString(R.string.gps_permission_error))
        } catch (e: Exception) {
            Log.e(TAG, "Error starting location updates", e)
            speakTTS(getString(R.string.gps_start_error))
        }
    }

    /**
     * Filters fixes in order: it ignores them while disabled or uninitialized, stops updates if
     * permission was revoked, then applies the accuracy gate. For example, a fix at 30 m is
     * dropped with a single warning, and a later fix at 12 m speaks the "ok" message once and is
     * processed.
     */
    override fun onLocationChanged(location: Location) {
        if (!isEnabled || !isInitialized) return

        if (!checkLocationPermission()) {
            Log.w(TAG, "Location permission revoked during operation")
            stopLocationUpdates()
            return
        }

        if (!location.hasAccuracy() || location.accuracy > MIN_ACCURACY) {
            if (!isWaitingForAccuracy) {
                speakTTS(getString(R.string.voice_gps_low_accuracy, location.accuracy.toInt()))
                isWaitingForAccuracy = true
            }
            return
        }

        if (isWaitingForAccuracy) {
            speakTTS(getString(R.string.voice_gps_ok_accuracy, location.accuracy.toInt()))
            isWaitingForAccuracy = false
        }

        processLocation(location)
    }

    /**
     * The arrival check comes first, so it wins even on the very first fix. Within 7 m the method
     * always returns before guidance, whether or not the latch was already set. For example, a
     * first fix 120 m away speaks "120", starts the tick and stamps lastUpdateTime. A fix 3 s
     * later with 4 steps only updates currentLocation. A fix 7.5 s after the baseline runs
     * analyzeMovement.
     */
    private fun processLocation(location: Location) {
        val currentTime = System.currentTimeMillis()

        val distanceToTarget = calculateDistanceToTarget(location)

        if (distanceToTarget <= DESTINATION_THRESHOLD) {
            announceDestinationReached()
            return
        }

        if (destinationAnnounced && distanceToTarget > RE_ARM_DISTANCE) {
            destinationAnnounced = false
        }

        if (previousLocation == null) {
            previousLocation = location
            azimuthToTarget = calculateBearingToTarget(location)
            val azimuthStr = String.format("%.1f", azimuthToTarget)
            Log.d(TAG, "Начальная позиция установлена. Азимут к цели: ${azimuthStr}°")
            speakTTS(getString(R.string.voice_target_distance, distanceToTarget.toInt()))
            // The tick is started only here. setTargetPoint, reset and disabling clear the handler
            // and leave previousLocation null, so the next baseline fix restarts it.
            handler.postDelayed({ checkForUpdate() }, UPDATE_INTERVAL)
            lastUpdateTime = currentTime
            return
        }

        currentLocation = location

        val timeElapsed = currentTime - lastUpdateTime >= UPDATE_INTERVAL
        val stepsEnough = stepCount >= MIN_STEPS

        // The two triggers reset independently, so a step-triggered analysis does not move
        // lastUpdateTime.
        if (timeElapsed || stepsEnough) {
            analyzeMovement()

            if (timeElapsed) {
                lastUpdateTime = currentTime
            }

            if (stepsEnough) {
                stepCount = 0
            }
        }
    }

    /**
     * Runs every 7 s on its own clock, separate from processLocation's. It analyzes only when a
     * fix has arrived since the last analysis, because analyzeMovement clears currentLocation. It
     * stops rescheduling once the assistant is disabled or permission is gone.
     */
    private fun checkForUpdate() {
        if (currentLocation != null && previousLocation != null) {
            analyzeMovement()
        }

        if (isEnabled && checkLocationPermission()) {
            handler.postDelayed({ checkForUpdate() }, UPDATE_INTERVAL)
        }
    }

    /**
     * Judges the segment from previousLocation to currentLocation. It compares the segment's
     * heading with the bearing from the segment's end to the target, and compares the two
     * distances to the target. For example, walking at 90° with the target at 120° gives a
     * difference of 30°, so the command is "right".
     */
    private fun analyzeMovement() {
        if (previousLocation == null || currentLocation == null) return

        val distanceMoved = previousLocation!!.distanceTo(currentLocation!!)

        // The early return keeps previousLocation, so later fixes extend the same segment instead
        // of starting a new one.
        if (distanceMoved < MIN_MOVEMENT_DISTANCE) {
            val distanceStr = String.format("%.1f", distanceMoved)
            Log.d(TAG, "Движение слишком мало: ${distanceStr}м")
            return
        }

        movementAzimuth = calculateBearing(
            previousLocation!!.latitude, previousLocation!!.longitude,
            currentLocation!!.latitude, currentLocation!!.longitude
        )

        azimuthToTarget = calculateBearingToTarget(currentLocation!!)

        val direction = getDirection(movementAzimuth, azimuthToTarget)

        val prevDistance = calculateDistanceToTarget(previousLocation!!)
        val currentDistance = calculateDistanceToTarget(currentLocation!!)
        val isGettingCloser = currentDistance < prevDistance

        playVoiceCommand(direction, currentDistance, isGettingCloser)

        // After a segment is judged, its end becomes the next baseline. Clearing currentLocation
        // keeps the tick from judging the same segment twice.
        previousLocation = currentLocation
        currentLocation = null

        val movementAzimuthStr = String.format("%.1f", movementAzimuth)
        val targetAzimuthStr = String.format("%.1f", azimuthToTarget)
        val distanceStr = String.format("%.1f", currentDistance)

        Log.d(TAG, "Анализ движения: азимут движения=${movementAzimuthStr}°, " +
                "азимут к цели=${targetAzimuthStr}°, " +
                "направление=$direction, расстояние=${distanceStr}м, " +
                "приближение=${if (isGettingCloser) "ДА" else "НЕТ"}")
    }

    /**
     * The difference is the target bearing minus the heading, wrapped to [-180, 180]. A positive
     * value means the target lies clockwise, which is "right". For example, heading 350° with the
     * target at 10° gives 20°, so "right". Heading 0° with the target at 200° wraps to -160°, so
     * "turn_around". A difference of exactly 135° is "turn_around", and exactly 15° is "straight".
     */
    private fun getDirection(movementAzimuth: Float, targetAzimuth: Float): String {
        val difference = calculateDirectionDifference(targetAzimuth, movementAzimuth)

        return when {
            abs(difference) <= STRAIGHT_THRESHOLD -> "straight"
            difference < -STRAIGHT_THRESHOLD && difference > -TURN_AROUND_THRESHOLD -> "left"
            difference > STRAIGHT_THRESHOLD && difference < TURN_AROUND_THRESHOLD -> "right"
            else -> "turn_around"
        }
    }

    /**
     * Stops any clip that is still playing, then picks a raw resource name: the plain names for
     * "ru", and the "e_" names for any other language. When the clip completes, the player is
     * released and the distance phrase follows 500 ms later. A missing resource or a thrown
     * exception falls back to a single spoken TTS phrase.
     */
    private fun playVoiceCommand(command: String, distance: Float, isGettingCloser: Boolean) {
        stopAudio()

        currentLanguage = getCurrentLanguage()
        val fileName = if (currentLanguage == "ru") {
            when (command) {
                "straight" -> "pryamo"
                "left" -> "levee"
                "right" -> "pravee"
                "turn_around" -> "razvorot"
                else -> "pryamo"
            }
        } else {
            when (command) {
                "straight" -> "e_pryamo"
                "left" -> "e_levee"
                "right" -> "e_pravee"
                "turn_around" -> "e_razvorot"
                else -> "e_pryamo"
            }
        }

        try {
            // getIdentifier returns 0 when no raw resource has that name, which sends the call to
            // the text fallback.
            val resourceId = context.resources.getIdentifier(fileName, "raw", context.packageName)
            if (resourceId != 0) {
                mediaPlayer = MediaPlayer.create(context, resourceId)
                mediaPlayer?.setOnCompletionListener {
                    mediaPlayer?.release()
                    mediaPlayer = null
                    handler.postDelayed({
                        speakDistanceInfo(distance, isGettingCloser)
                    }, 500L)
                }
                mediaPlayer?.start()
            } else {
                Log.e(TAG, "Audio file not found: $fileName")
                speakCommandAsText(command, distance, isGettingCloser)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error playing audio file: $fileName", e)
            speakCommandAsText(command, distance, isGettingCloser)
        }
    }

    /**
     * The distance part is subject to the 28-second limiter. When the limiter is closed, only the
     * command is spoken and the approach or retreat information is dropped. For example, 42.6 m is
     * formatted with "%.0f" as "43".
     */
    private fun speakCommandAsText(command: String, distance: Float, isGettingCloser: Boolean) {
        val commandText = when (command) {
            "straight" -> getString(R.string.voice_straight)
            "left" -> getString(R.string.voice_left)
            "right" -> getString(R.string.voice_right)
            "turn_around" -> getString(R.string.voice_turn_around)
            else -> getString(R.string.voice_straight)
        }

        if (shouldSpeakDistanceNow()) {
            markDistanceAnnounced()
            val distanceText = getString(R.string.distance)
            val distanceValue = String.format("%.0f", distance)
            // "Moving away" is part of the same phrase, as a later phrase would cut this one off.
            val awayText = if (isGettingCloser) "" else ". " + getString(R.string.moving_away_from_target)
            speakTTS(commandText + ". " + distanceText + ": " + distanceValue + getString(R.string.meters) + awayText)
        } else {
            speakTTS(commandText)
        }
    }

    /**
     * Runs after the audio clip. Unlike the text fallback, it also says when the walker is getting
     * closer. It is dropped entirely while the limiter is closed.
     */
    private fun speakDistanceInfo(distance: Float, isGettingCloser: Boolean) {
        if (!shouldSpeakDistanceNow()) return
        markDistanceAnnounced()
        val distanceText = getString(R.string.distance)
        val distanceValue = String.format("%.0f", distance)
        val meterText = distanceText + ": " + distanceValue + getString(R.string.meters)

        val fullMessage = if (isGettingCloser) {
            meterText + ". " + getString(R.string.getting_closer_to_target)
        } else {
            meterText + ". " + getString(R.string.moving_away_from_target)
        }

        speakTTS(fullMessage)
    }

    /**
     * For example, with the last announcement at t = 0, a call at 20 s returns false and one at 28
     * s returns true. An initial value of 0 always passes.
     */
    private fun shouldSpeakDistanceNow(): Boolean {
        val now = System.currentTimeMillis()
        return (now - lastDistanceAnnouncedAt) >= DISTANCE_TTS_MIN_INTERVAL_MS
    }

    private fun markDistanceAnnounced() {
        lastDistanceAnnouncedAt = System.currentTimeMillis()
    }

    /**
     * Checking isHeld first means release is called only on a lock this object currently holds.
     */
    private fun releaseWakeLockQuietly() {
        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing wake lock", e)
        }
    }

    /**
     * Shared by stop() and disabling. Each step has its own try/catch, so one failure does not
     * skip the rest.
     */
    private fun stopTrackingAndAudio() {
        try {
            VoiceAssistantForegroundService.stop(context)
        } catch (e: Exception) {
            Log.w(TAG, "Stop foreground service", e)
        }
        releaseWakeLockQuietly()
        stopLocationUpdates()
        stopStepSensor()
        stopAudio()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * A released MediaPlayer cannot be restarted, which is why playVoiceCommand creates a new one
     * for every command.
     */
    private fun stopAudio() {
        try {
            mediaPlayer?.let {
                if (it.isPlaying) {
                    it.stop()
                }
                it.release()
            }
            mediaPlayer = null
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping audio", e)
        }
    }

    /**
     * Counts events, not the counter's reported value. The first event more than 10 s after the
     * window start opens a new window, counted as 1. Ten events within one window make the next
     * accepted fix trigger an analysis.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        event?.let {
            if (it.sensor?.type == Sensor.TYPE_STEP_COUNTER) {
                val currentTime = System.currentTimeMillis()

                // Steps only count within a 10 second window
                if (currentTime - lastStepResetTime > 10000) {
                    stepCount = 0
                    lastStepResetTime = currentTime
                }

                stepCount++

                Log.d(TAG, "Шаг: $stepCount из $MIN_STEPS")
            }
        }
    }

    /**
     * Location.distanceBetween writes the distance in meters into results[0].
     */
    private fun calculateDistanceToTarget(location: Location): Float {
        val results = FloatArray(1)
        Location.distanceBetween(
            location.latitude,
            location.longitude,
            targetLatitude,
            targetLongitude,
            results
        )
        return results[0]
    }

    private fun calculateBearingToTarget(location: Location): Float {
        return calculateBearing(
            location.latitude,
            location.longitude,
            targetLatitude,
            targetLongitude
        )
    }

    /**
     * Initial great-circle bearing from the first point to the second. atan2 returns a value in
     * [-180°, 180°], and adding 360 then taking mod 360 maps it to [0, 360). For example, a point
     * due east on the equator gives 90°, and one due west gives -90°, which becomes 270°.
     */
    private fun calculateBearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        val startLat = Math.toRadians(lat1)
        val startLon = Math.toRadians(lon1)
        val endLat = Math.toRadians(lat2)
        val endLon = Math.toRadians(lon2)

        val dLon = endLon - startLon

        val y = sin(dLon) * cos(endLat)
        val x = cos(startLat) * sin(endLat) - sin(startLat) * cos(endLat) * cos(dLon)

        val bearing = atan2(y, x)
        val degrees = Math.toDegrees(bearing).toFloat()

        return (degrees + 360) % 360
    }

    /**
     * Does nothing while disabled or once already announced. It stops the clip so the arrival
     * phrase is not overlapped, and speakTTS flushes any speech in progress.
     */
    fun announceDestinationReached() {
        if (isEnabled && !destinationAnnounced) {
            destinationAnnounced = true
            stopAudio()

            val message = getString(R.string.destination_reached)
            speakTTS(message)

            Log.i(TAG, "Destination reached!")
        }
    }

    /**
     * "ru" selects ru_RU and any other value selects US English. If the engine lacks data for that
     * locale or does not support it, the device's default locale is used instead.
     */
    private fun setupLanguage() {
        val locale = if (currentLanguage == "ru") {
            Locale("ru", "RU")
        } else {
            Locale.US
        }

        val result = textToSpeech?.setLanguage(locale)

        if (result == TextToSpeech.LANG_MISSING_DATA ||
            result == TextToSpeech.LANG_NOT_SUPPORTED) {
            Log.w(TAG, "Language not supported, trying default")
            textToSpeech?.setLanguage(Locale.getDefault())
        }
    }

    private fun setupSpeechParameters() {
        textToSpeech?.setSpeechRate(0.9f)
        textToSpeech?.setPitch(1.0f)
    }

    /**
     * Enabling only succeeds after initialization. Called earlier, it stores false in the
     * preferences. The start and stop branches run only on a real transition, so repeating the
     * current state just saves it again.
     */
    fun setEnabled(enabled: Boolean) {
        val wasEnabled = isEnabled
        isEnabled = enabled && isInitialized
        saveSettings()

        if (isEnabled && !wasEnabled) {
            try {
                VoiceAssistantForegroundService.start(context)
            } catch (e: Exception) {
                Log.e(TAG, "Start foreground service", e)
            }

            try {
                if (wakeLock != null && !wakeLock!!.isHeld) {
                    wakeLock?.acquire()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error acquiring wake lock", e)
            }

            // Spoken after isEnabled is set, so it passes the speech gate. Nulling the baseline
            // makes the next fix seed a new one and restart the tick.
            speakTTS(getString(R.string.voice_assistant_enabled))
            // Disabling removed the step listener and the periodic tick; the step listener comes
            // back here, and the next fix seeds a fresh baseline and restarts the tick.
            setupStepSensor()
            previousLocation = null
            currentLocation = null

            if (checkLocationPermission()) {
                startLocationUpdates()
                lastUpdateTime = System.currentTimeMillis()
                lastStepResetTime = System.currentTimeMillis()
            } else {
                speakTTS(getString(R.string.location_permission_required))
            }
        } else if (!isEnabled && wasEnabled) {
            // Disabling tears everything down, then says the "disabled" message as the last one.
            stopTrackingAndAudio()
            // evenIfDisabled is required because isEnabled is already false at this point.
            speakTTS(getString(R.string.voice_assistant_disabled), evenIfDisabled = true)
        }
    }

    /**
     * Returns false while a flag loaded from preferences is still waiting for TTS initialization.
     */
    fun isEnabled(): Boolean {
        return isEnabled && isInitialized
    }

    /**
     * QUEUE_FLUSH together with stop() means each new phrase cuts off any phrase still speaking.
     * Nothing is spoken unless the assistant is enabled (or evenIfDisabled is set) and TTS has
     * initialized. The TTS locale is re-applied only when the app language setting changed since
     * the last time it was applied.
     */
    private fun speakTTS(text: String, evenIfDisabled: Boolean = false) {
        if ((!isEnabled && !evenIfDisabled) || !isInitialized || textToSpeech == null) {
            Log.w(TAG, "Voice assistant not ready")
            return
        }

        val newLanguage = getCurrentLanguage()
        if (newLanguage != appliedTtsLanguage) {
            currentLanguage = newLanguage
            setupLanguage()
            appliedTtsLanguage = newLanguage
        }

        try {
            textToSpeech?.stop()
            textToSpeech?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "voice_assistant")
        } catch (e: Exception) {
            Log.e(TAG, "Error speaking text", e)
        }
    }

    /**
     * Public entry to speech, with the same enabled and initialized gate as every internal phrase.
     */
    fun speak(text: String) {
        speakTTS(text)
    }

    /**
     * Does nothing before setupLocationManager has run. Removal is attempted only while the
     * permission is still granted.
     */
    private fun stopLocationUpdates() {
        if (locationManager == null) return

        try {
            if (checkLocationPermission()) {
                locationManager?.removeUpdates(this)
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Security exception when stopping location updates", e)
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping location updates", e)
        }
    }

    /**
     * Unregisters this listener from every sensor it was registered with.
     */
    private fun stopStepSensor() {
        if (sensorManager == null) return

        try {
            sensorManager?.unregisterListener(this)
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping step sensor", e)
        }
    }

    /**
     * Halts speech and tracking but leaves isEnabled unchanged. While it stays true,
     * setEnabled(true) sees no transition and does not restart tracking.
     */
    fun stop() {
        try {
            textToSpeech?.stop()
            stopTrackingAndAudio()
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping voice assistant", e)
        }
    }

    /**
     * Releases the TTS engine. Clearing isInitialized silences later speech and lets initialize()
     * run again.
     */
    fun shutdown() {
        try {
            stop()
            textToSpeech?.shutdown()
            isInitialized = false
        } catch (e: Exception) {
            Log.e(TAG, "Error shutting down voice assistant", e)
        }
    }

    fun isReady(): Boolean {
        return isInitialized
    }

    /**
     * Both branches use the same drawable, so the state shows only in the content description.
     */
    fun updateButtonIcon(button: ImageButton?) {
        button?.let {
            val iconRes = if (isEnabled) {
                R.drawable.ic_voice_assistant
            } else {
                R.drawable.ic_voice_assistant
            }

            val contentDesc = if (isEnabled) {
                getString(R.string.voice_assistant_on)
            } else {
                getString(R.string.voice_assistant_off)
            }

            it.setImageResource(iconRes)
            it.contentDescription = contentDesc
        }
    }

    /**
     * Toggles from the raw field and returns the requested state, not the value setEnabled ends up
     * storing.
     */
    fun toggle(button: ImageButton? = null): Boolean {
        val wasEnabled = isEnabled
        val newState = !wasEnabled

        setEnabled(newState)
        updateButtonIcon(button)

        val message = if (newState) {
            getString(R.string.voice_assistant_on)
        } else {
            getString(R.string.voice_assistant_off)
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

        return newState
    }

    fun setupButton(button: ImageButton) {
        button.visibility = View.VISIBLE

        updateButtonIcon(button)

        button.setOnClickListener {
            toggle(button)
        }
    }

    /**
     * The default is "ru". Any other stored value is treated as English wherever the language is
     * compared.
     */
    private fun getCurrentLanguage(): String {
        val sharedPref = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        return sharedPref.getString("app_language", "ru") ?: "ru"
    }

    /**
     * Restores the flag saved by saveSettings. This is the only read of voice_enabled.
     */
    private fun loadSettings() {
        val sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        isEnabled = sharedPref.getBoolean(PREF_ENABLED, false)
    }

    /**
     * apply() writes the preference asynchronously.
     */
    private fun saveSettings() {
        val sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            putBoolean(PREF_ENABLED, isEnabled)
            apply()
        }
    }

    /**
     * Builds a configuration context on every call, so strings follow the app's language setting
     * rather than the device locale.
     */
    private fun localizedContext(): Context {
        val locale = if (getCurrentLanguage() == "ru") Locale("ru", "RU") else Locale.US
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }

    private fun getString(resId: Int): String {
        return localizedContext().getString(resId)
    }

    private fun getString(resId: Int, vararg formatArgs: Any): String {
        return localizedContext().getString(resId, *formatArgs)
    }

    /**
     * Returns azimuth1 minus azimuth2, wrapped to [-180, 180]. For example, 10 - 350 = -340, which
     * wraps to 20.
     */
    private fun calculateDirectionDifference(azimuth1: Float, azimuth2: Float): Float {
        val difference = azimuth1 - azimuth2
        return when {
            difference > 180f -> difference - 360
            difference < -180f -> difference + 360
            else -> difference
        }
    }

    /**
     * These no-op overrides are required by the two listener interfaces.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
