/*
 * Runs a navigation screen that points the user toward one MushroomPoint, which newInstance puts
 * into the arguments and onCreate reads back. onViewCreated wires up the views, the location and
 * compass services and the voice assistant. Between onResume and onPause, a main-thread loop calls
 * updateNavigation every 100 ms. Each tick smooths the bearing to the target and the device
 * heading, turns the arrow in the direction panel, counter-rotates the compass dial and places a
 * target arrow on its rim. It also refreshes the distance, hint and heading texts. A switch picks
 * which of the two panels is visible, and the voice on/off state survives a rotation through the
 * saved instance bundle.
 */
package com.brilevik

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.brilevik.EnhancedLocationService.GpsStatusInfo

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Must be created through newInstance, because onCreate casts the "target_point" argument without
 * a fallback and the cast fails when the arguments are missing.
 */
class NavigationFragment : Fragment() {

    /**
     * Assigned in onViewCreated, so it is usable from onResume onward; onDestroyView checks
     * isInitialized before touching it.
     */
    private lateinit var locationService: EnhancedLocationService
    private lateinit var compassService: CompassService
    /**
     * Set in onCreate from the arguments bundle, before any view or service code reads it.
     */
    private lateinit var targetPoint: MushroomPoint

    /**
     * Assigned inside the try in initializeVoiceAssistant; isVoiceAssistantInitialized records
     * whether that whole block succeeded.
     */
    private lateinit var voiceAssistant: VoiceAssistant


    /**
     * Registered while the fragment is constructed, as the Activity Result API requires; the grant
     * result is ignored and only the request matters.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> }

    /**
     * Main-looper handler shared by the navigation loop and the delayed compass re-measure, so
     * removeCallbacksAndMessages(null) cancels both at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Minimum gap in milliseconds between smoothing steps; the loop runs every 100 ms, so the
     * smoothed angles advance only on the ticks where more than 200 ms have passed.
     */
    private val updateInterval = 200L
    /**
     * Starts at 0, so the first tick always passes the interval check and smooths.
     */
    private var lastUpdateTime = 0L

    /**
     * Makes the arrival announcement play once per entry into the arrival radius; it is cleared as
     * soon as the distance rises above the threshold again.
     */
    private var destinationAnnounced = false
    /**
     * Compared with the result of calculateDistance; at or below it, the screen shows the
     * destination-reached state.
     */
    private val arrivalThreshold = 7f

    /**
     * Both smoothed angles start at 0 and move toward the raw values by 30% of the short-way
     * difference per smoothing step, staying in [0, 360].
     */
    private var smoothBearing = 0f
    private var smoothAzimuth = 0f

    /**
     * Lets ensurePreciseLocationPermission run only on this instance's first onResume, not on
     * every resume.
     */
    private var permissionPrompted = false

    private var isVoiceAssistantInitialized = false

    /**
     * Re-posts itself 100 ms after each run; onResume starts it and onPause removes it, so it only
     * runs while the fragment is resumed.
     */
    private val updateRunnable = object : Runnable {
        override fun run() {
            updateNavigation()
            handler.postDelayed(this, 100)
        }
    }

    /**
     * Resolves a theme attribute, following references. When the result is not a plain color int,
     * such as a missing attribute or a color-state-list resource, it returns Color.RED.
     */
    fun Context.getColorFromAttr(@AttrRes attrResId: Int): Int {
        val typedValue = TypedValue()
        theme.resolveAttribute(attrResId, typedValue, true)
        return if (typedValue.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT) {
            typedValue.data
        } else {
            Color.RED
        }
    }

    /**
     * Only Android 13 and later treat POST_NOTIFICATIONS as a runtime permission, so older
     * versions skip the request, as does a permission already granted.
     */
    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    companion object {
        /**
         * The point travels as a Serializable under "target_point", the same key onCreate reads.
         */
        fun newInstance(point: MushroomPoint) =
            NavigationFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("target_point", point)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        targetPoint = arguments?.getSerializable("target_point") as MushroomPoint
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_navigation, container, false)
    }

    /**
     * Thumb and track tints follow the theme. Checked uses the primary color and unchecked uses
     * the text color, and the track gets the same hues at lower alpha.
     */
    private fun setupSwitchColors(switch: Switch) {
        val context = requireContext()

        val textColor = context.getColorFromAttr(R.attr.ngTextColor)
        val primaryColor = context.getColorFromAttr(R.attr.colorPrimary)

        // The colors line up by index with thumbStates: primary goes with state_checked and text
        // color with the negated state.
        val thumbColors = intArrayOf(primaryColor, textColor)
        val thumbStates = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf(-android.R.attr.state_checked)
        )
        val thumbTintList = ColorStateList(thumbStates, thumbColors)

        // Keeps each color's RGB and replaces its alpha: 100 of 255 for the checked track and 50
        // for the unchecked one.
        val trackColors = intArrayOf(
            Color.argb(100, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor)),
            Color.argb(50, Color.red(textColor), Color.green(textColor), Color.blue(textColor))
        )
        val trackStates = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf(-android.R.attr.state_checked)
        )
        val trackTintList = ColorStateList(trackStates, trackColors)

        switch.apply {
            this.thumbTintList = thumbTintList
            this.trackTintList = trackTintList
            // Stops the track from being cut around the thumb, so the tinted track is drawn whole.
            splitTrack = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val switch = view.findViewById<Switch>(R.id.switch_navigation_mode)
        val directionContainer = view.findViewById<LinearLayout>(R.id.direction_container)
        val compassContainer = view.findViewById<LinearLayout>(R.id.compass_container)
        val tvDirectionLabel = view.findViewById<TextView>(R.id.tv_direction_label)
        val tvCompassLabel = view.findViewById<TextView>(R.id.tv_compass_label)

        setupSwitchColors(switch)

        // Tapping either label sets the switch; the change listener below fires only if the
        // checked state actually changes.
        tvDirectionLabel.setOnClickListener {
            switch.isChecked = false
        }

        tvCompassLabel.setOnClickListener {
            switch.isChecked = true
        }

        // Checked shows the compass panel and unchecked shows the direction panel; exactly one is
        // visible at a time.
        switch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                directionContainer.visibility = View.GONE
                compassContainer.visibility = View.VISIBLE

                // Re-measure the compass once the container has been laid out
                handler.postDelayed({
                    // The fragment may be detached during the 200 ms delay, and then there is no
                    // view to measure.
                    if (!isAdded) return@postDelayed
                    // Clearing the flag stops the rim arrow from being placed until the next
                    // global layout pass sets it again; calculateCompassDimensions itself does not
                    // set the flag.
                    isCompassMeasured = false
                    calculateCompassDimensions()
                }, 200)
            } else {
                directionContainer.visibility = View.VISIBLE
                compassContainer.visibility = View.GONE
            }
        }

        // GPS status updates go straight to the status text, which checks isAdded before touching
        // views.
        locationService = EnhancedLocationService(requireContext()).apply {
            onGpsStatusChanged = { status -> updateGpsStatusDisplay(status) }
        }

        compassService = CompassService(requireContext())

        // Each new location is passed on to the compass service for its declination; onDestroyView
        // clears this callback along with the GPS one.
        locationService.onLocationChanged = { location ->
            compassService.updateDeclination(location)
        }
        // The same caption goes on the labels of both panels, so it stays visible whichever panel
        // is shown.
        val displayName = PointManager.getBaseName(targetPoint)
        view.findViewById<TextView>(R.id.tv_going_to_point).text =
            "${getString(R.string.going_to_point)}: $displayName"
        view.findViewById<TextView>(R.id.tv_going_to_point1).text =
            "${getString(R.string.going_to_point)}: $displayName"
        view.findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            exitNavigation() }

        // Runs before the buttons are set up, so toggleVoiceAssistant can rely on
        // isVoiceAssistantInitialized.
        initializeVoiceAssistant()

        val btnVoiceAssistantDirection = view.findViewById<ImageButton>(R.id.btn_voice_assistant_direction)
        val btnVoiceAssistantCompass = view.findViewById<ImageButton>(R.id.btn_voice_assistant_compass)

        // Both voice buttons must be present in the layout before any are wired; otherwise,
        // neither gets a listener.
        if (btnVoiceAssistantDirection != null && btnVoiceAssistantCompass != null) {
            setupVoiceAssistantButtons(btnVoiceAssistantDirection, btnVoiceAssistantCompass)
        }

        // Fires on every layout pass but measures only while the flag is false. If the compass
        // container is GONE at that pass, its views report zero size, and the switch handler then
        // measures again.
        compassContainer.viewTreeObserver.addOnGlobalLayoutListener {
            if (!isCompassMeasured) {
                calculateCompassDimensions()
                isCompassMeasured = true
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so onViewStateRestored can bring the voice back after the fragment is recreated.
        outState.putBoolean("voice_assistant_enabled", voiceAssistant.isEnabled())
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        savedInstanceState?.let { bundle ->
            // Voice that was on before a rotation or restore comes back on once speech is ready.
            if (bundle.getBoolean("voice_assistant_enabled", false)) {
                // onViewStateRestored runs after onViewCreated, where the assistant was just
                // created and disabled, so the restored state turns it on again.
                voiceAssistant.restoreState(voiceAssistant.getState().copy(isEnabled = true))
                val root = requireView()
                // Both buttons get the on icon and description, matching the restored state.
                updateVoiceAssistantButtons(root.findViewById(R.id.btn_voice_assistant_direction), root.findViewById(R.id.btn_voice_assistant_compass), true)
            }
        }
    }

    private fun initializeVoiceAssistant() {
        try {
            val applicationContext = requireContext().applicationContext
            // Built on the application context, so the assistant does not hold the activity.
            voiceAssistant = VoiceAssistant(applicationContext)
            voiceAssistant.initialize()
            voiceAssistant.setTargetPoint(targetPoint.latitude, targetPoint.longitude)

            // Set only after initialize and setTargetPoint return without throwing; on any
            // exception, it stays false and the error is logged.
            isVoiceAssistantInitialized = true


            // Voice starts off. setupVoiceAssistantButtons shows the off icon to match this, and
            // onViewStateRestored turns it back on after a rotation.
            voiceAssistant.setEnabled(false)
        } catch (e: Exception) {
            Log.e("NavigationFragment", "Error initializing voice assistant", e)
        }
    }

    /**
     * Both buttons show the same state, and clicking either one toggles the one shared assistant.
     */
    private fun setupVoiceAssistantButtons(
        btnDirection: ImageButton,
        btnCompass: ImageButton
    ) {
        btnDirection.visibility = View.VISIBLE
        btnCompass.visibility = View.VISIBLE

        updateVoiceAssistantButtons(btnDirection, btnCompass, false)

        btnDirection.setOnClickListener {
            // The clicked button is passed first, which only matters for argument order, since
            // both receive identical updates.
            toggleVoiceAssistant(btnDirection, btnCompass)
        }

        btnCompass.setOnClickListener {
            toggleVoiceAssistant(btnCompass, btnDirection)
        }
    }

    private fun updateVoiceAssistantButtons(
        btnClicked: ImageButton,
        btnOther: ImageButton,
        enabled: Boolean
    ) {
        // Icon and accessibility description are chosen together, so screen readers announce the
        // state the icon shows.
        val iconRes = if (enabled) R.drawable.ic_voice_assistant_on
        else R.drawable.ic_voice_assistant_off

        val description = if (enabled) getString(R.string.voice_assistant_on)
        else getString(R.string.voice_assistant_off)

        btnClicked.setImageResource(iconRes)
        btnClicked.contentDescription = description

        btnOther.setImageResource(iconRes)
        btnOther.contentDescription = description
    }

    private fun toggleVoiceAssistant(clickedButton: ImageButton, otherButton: ImageButton) {
        // If the voice assistant failed to initialise, or its speech engine is not ready yet, a tap
        // only shows a message and the state stays unchanged.
        if (!isVoiceAssistantInitialized || !voiceAssistant.isReady()) {
            Toast.makeText(
                requireContext(),
                getString(R.string.voice_not_available),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // The new state is the inverse of the assistant's current state, so both buttons flip in
        // step.
        val wasEnabled = voiceAssistant.isEnabled()
        val newState = !wasEnabled

        voiceAssistant.setEnabled(newState)

        // The notification permission is requested only when turning voice on, never when turning
        // it off.
        if (!wasEnabled) {
            requestNotificationPermissionIfNeeded()
        }

        updateVoiceAssistantButtons(clickedButton, otherButton, newState)

        val message = if (!wasEnabled) {
            getString(R.string.voice_assistant_on)
        } else {
            getString(R.string.voice_assistant_off)
        }
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Compass center and radius are taken from iv_compass_bg.x and .y, which are in that view's
     * parent coordinates and include any translation.
     */
    private var compassCenterX = 0f
    private var compassCenterY = 0f
    private var compassRadius = 0f
    /**
     * True only after a global layout pass has measured the compass; updateNavigation places the
     * rim arrow only while it is true.
     */
    private var isCompassMeasured = false

    /**
     * Smoothed angle from heading to target, kept in (-180, 180].
     */
    private var filteredDirectionDiff = 0f
    private val directionFilterAlpha = 0.2f

    /**
     * Returns early when there is no view. The radius is 75% of half the shorter side. For
     * example, a 400×300 background at (20, 50) gives center (220, 200) and radius 150 × 0.75 =
     * 112.5.
     */
    private fun calculateCompassDimensions() {
        val compassContainer = view?.findViewById<LinearLayout>(R.id.compass_container) ?: return
        val compassBg = view?.findViewById<ImageView>(R.id.iv_compass_bg) ?: return

        val compassSize = compassBg.width.toFloat()
        val compassHeight = compassBg.height.toFloat()

        val compassLeft = compassBg.x
        val compassTop = compassBg.y

        compassCenterX = compassLeft + compassSize / 2
        compassCenterY = compassTop + compassHeight / 2

        compassRadius = minOf(compassSize, compassHeight) / 2 * 0.75f
    }

    override fun onResume() {
        super.onResume()

        if (!permissionPrompted) {
            permissionPrompted = true
            (activity as? MainActivity)?.ensurePreciseLocationPermission()
        }

        // Services start on each resume and stop in onPause, so sensors and location run only
        // while the screen is in front.
        locationService.startLocationUpdates()
        compassService.startCompass()
        // Posted with no delay, so the first tick runs as soon as the main thread is free.
        handler.post(updateRunnable)
    }

    override fun onPause() {
        super.onPause()

        locationService.stopLocationUpdates()
        compassService.stopCompass()
        handler.removeCallbacks(updateRunnable)
    }

    /**
     * Speech is stopped only if voice is on, then navigation passes to the host; the hard cast
     * requires the host activity to be MainActivity.
     */
    private fun exitNavigation() {
        if (voiceAssistant.isEnabled()) {
            voiceAssistant.stop()
        }
        (activity as MainActivity).navigateToPointSelection()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Shutdown is skipped when initialization threw, since the engine may not exist then.
        if (isVoiceAssistantInitialized) {
            voiceAssistant.shutdown()
        }
        // Also clears anything posted after onDestroyView, for example by the voice toggle path.
        handler.removeCallbacksAndMessages(null)
    }

    private fun updateNavigation() {
        // Ticks can still arrive briefly around detach, and the view lookups below need an
        // attached fragment.
        if (!isAdded) return
        // Until the first fix there is no distance or bearing, so the screen keeps what it shows.
        if (locationService.enhancedLocation == null) return
        val distance = locationService.calculateDistance(targetPoint)
        val bearing = locationService.calculateBearing(targetPoint)
        val azimuth = compassService.getCurrentAzimuth()


        val now = System.currentTimeMillis()
        // Raw values are read every tick, but the smoothed angles move only when the interval has
        // passed.
        if (now - lastUpdateTime > updateInterval) {
            smoothBearing = smoothAngle(smoothBearing, bearing, 0.3f)
            smoothAzimuth = smoothAngle(smoothAzimuth, azimuth, 0.3f)
            lastUpdateTime = now
        }

        val directionArrow = view?.findViewById<ImageView>(R.id.iv_azimuth_arrow)
        // Wraps the difference into [-180, 180]. For example, bearing 10 and heading 350 give
        // -340, which becomes +20, so the target is 20° to the right.
        var directionDiff = smoothBearing - smoothAzimuth
        if (directionDiff > 180f) directionDiff -= 360f
        else if (directionDiff < -180f) directionDiff += 360f

        directionArrow?.rotation = directionDiff


        val compassBg = view?.findViewById<ImageView>(R.id.iv_compass_bg)
        val compassArrows = view?.findViewById<ImageView>(R.id.iv_compass_arrows)
        // Counter-rotating the dial by the heading keeps its marks lined up with the real compass
        // directions.
        compassBg?.rotation = -smoothAzimuth
        compassArrows?.rotation = -smoothAzimuth

        var directionToTargetDiff = smoothBearing - smoothAzimuth

        if (directionToTargetDiff > 180f) {
            directionToTargetDiff -= 360f
        } else if (directionToTargetDiff < -180f) {
            directionToTargetDiff += 360f
        }

        // Low-pass filter on the relative angle. Starting from 0 with a steady input of 50, the
        // value goes 10, then 18, then 24.4, so the rim arrow glides instead of jumping. It steps
        // the short way round and is kept in (-180, 180], so a target behind, read as +179 and
        // then -179, stays behind.
        filteredDirectionDiff = smoothAngle(filteredDirectionDiff, directionToTargetDiff, directionFilterAlpha)
            .let { if (it > 180f) it - 360f else it }



        // Place the target arrow on the compass rim at the filtered relative angle
        val targetArrow = view?.findViewById<ImageView>(R.id.iv_direction_arrow)
        if (isCompassMeasured && targetArrow != null) {
            // An angle of 0 puts the arrow at the top of the rim, and positive angles go
            // clockwise. With center (220, 200), radius 112.5 and 90°, the point is (332.5, 200).
            val angleRad = Math.toRadians(filteredDirectionDiff.toDouble())

            val arrowX = compassCenterX + compassRadius * sin(angleRad).toFloat()
            val arrowY = compassCenterY - compassRadius * cos(angleRad).toFloat()

            // x and y set the top-left corner, so half the arrow's size is subtracted to center it
            // on the rim point.
            targetArrow.x = arrowX - targetArrow.width / 2.0f
            targetArrow.y = arrowY - targetArrow.height / 2.0f

            // The arrow also turns to point outward along its rim angle; the remainder keeps the
            // sign of the filtered angle.
            targetArrow.rotation = filteredDirectionDiff  % 360
        }




        // The distance has one decimal place and is formatted with the default locale, so the
        // separator can be a comma.
        val distanceText = "${getString(R.string.distance)}: ${"%.1f".format(distance)}м"
        view?.findViewById<TextView>(R.id.tv_distance)?.text = distanceText

        view?.findViewById<TextView>(R.id.tv_distance_compass)?.text = distanceText

        // The context can be gone while the fragment is detaching, and color resolution below
        // needs it.
        val context = this.context ?: return

        val defaultColor = context.getColorFromAttr(R.attr.ngTextColor)
        val highlightColor = context.getColorFromAttr(R.attr.ngTextOrang)

        // The highlight starts at 15, wider than the 7 arrival radius. At a distance of 10, the
        // text turns highlighted while the hint still gives directions.
        if (distance <=  15f) {
            view?.findViewById<TextView>(R.id.tv_distance)?.setTextColor(highlightColor)
            view?.findViewById<TextView>(R.id.tv_distance_compass)?.setTextColor(highlightColor)
        } else {
            view?.findViewById<TextView>(R.id.tv_distance)?.setTextColor(defaultColor)
            view?.findViewById<TextView>(R.id.tv_distance_compass)?.setTextColor(defaultColor)
        }

        // toInt truncates, so 123.9° shows as 123°.
        view?.findViewById<TextView>(R.id.tv_azimuth)?.text = "${getString(R.string.target_azimuth)}: ${smoothBearing.toInt()}°"

        val directionHint = view?.findViewById<TextView>(R.id.tv_direction_hint)


        val defaultTextColor = context.getColorFromAttr(R.attr.colorPrimary)



        // Inside the arrival radius, the rim arrow is hidden and the hint shows arrival in place
        // of a direction.
        if (distance <= arrivalThreshold) {
            directionHint?.text = "🎯 ${getString(R.string.destination_reached)}"
            directionHint?.setTextColor(highlightColor)
            targetArrow?.visibility = View.INVISIBLE
            // The announcement needs voice on; if voice is off at arrival, the flag stays false,
            // so turning voice on inside the radius still announces.
            if (!destinationAnnounced && voiceAssistant.isEnabled()) {
                voiceAssistant.announceDestinationReached()
                destinationAnnounced = true
            }
        } else {
            // Leaving the radius re-arms the announcement for the next arrival.
            destinationAnnounced = false
            directionHint?.text = getPreciseDirectionHint(filteredDirectionDiff)
            directionHint?.setTextColor(defaultTextColor)

            targetArrow?.visibility = View.VISIBLE
        }

        view?.findViewById<TextView>(R.id.tv_current_azimuth)?.text = "${getString(R.string.current_azimuth)}: ${smoothAzimuth.toInt()}°"
        view?.findViewById<TextView>(R.id.tv_current_direction)?.text = getDirectionFromAzimuth(smoothAzimuth)
    }

    /**
     * Maps the filtered relative angle to a hint. Up to 5° either way counts as straight, up to
     * 35° slightly, up to 90° right or left, up to 150° turn, and beyond that a U-turn on the
     * matching side. For example, 47 gives right and -100 gives turn left.
     */
    private fun getPreciseDirectionHint(directionDiff: Float): String {
        val absDiff = abs(directionDiff)

        return when {
            absDiff <= 2 -> "🟢 ${getString(R.string.exactly_straight)}"
            absDiff <= 5 -> "🟢 ${getString(R.string.almost_straight)}"

            // Values up to 5 were caught above, so this band starts just past 5 in effect; exact
            // boundaries fall into the lower band, so 35 is still slightly right.
            directionDiff > 2 && directionDiff <= 10 -> "↗️ ${getString(R.string.slightly_right)}"
            directionDiff > 10 && directionDiff <= 20 -> "↗️ ${getString(R.string.slightly_right)}"
            directionDiff > 20 && directionDiff <= 35 -> "↗️ ${getString(R.string.slightly_right)}"

            directionDiff < -2 && directionDiff >= -10 -> "↖️ ${getString(R.string.slightly_left)}"
            directionDiff < -10 && directionDiff >= -20 -> "↖️ ${getString(R.string.slightly_left)}"
            directionDiff < -20 && directionDiff >= -35 -> "↖️ ${getString(R.string.slightly_left)}"

            directionDiff > 35 && directionDiff <= 60 -> "➡️ ${getString(R.string.right)}"
            directionDiff > 60 && directionDiff <= 90 -> "➡️ ${getString(R.string.right)}"

            directionDiff < -35 && directionDiff >= -60 -> "⬅️ ${getString(R.string.left)}"
            directionDiff < -60 && directionDiff >= -90 -> "⬅️ ${getString(R.string.left)}"

            directionDiff > 90 && directionDiff <= 120 -> "⤴️ ${getString(R.string.turn_right)}"
            directionDiff > 120 && directionDiff <= 150 -> "⤴️ ${getString(R.string.turn_right)}"

            directionDiff < -90 && directionDiff >= -120 -> "⤵️ ${getString(R.string.turn_left)}"
            directionDiff < -120 && directionDiff >= -150 -> "⤵️ ${getString(R.string.turn_left)}"

            // Angles past 150 on either side ask for a U-turn toward that side.
            directionDiff > 150 -> "↩️ ${getString(R.string.u_turn_right)}"
            directionDiff < -150 -> "↩️ ${getString(R.string.u_turn_left)}"

            else -> "🟢 ${getString(R.string.exactly_straight)}"
        }
    }


    private fun getDirectionFromAzimuth(azimuth: Float): String {
        // Adding 360 before the remainder maps inputs from -360 upward into [0, 360); 360 itself
        // becomes 0.
        val normalizedAzimuth = (azimuth + 360) % 360

        return when {
            // Eight 45° sectors are centered on the compass points, with north wrapping around 0.
            // For example, 350 gives north, 100 gives east and 200 gives south.
            normalizedAzimuth >= 337.5 || normalizedAzimuth < 22.5 -> "${getString(R.string.direction)}: ${getString(R.string.north)}"
            normalizedAzimuth >= 22.5 && normalizedAzimuth < 67.5 -> "${getString(R.string.direction)}: ${getString(R.string.north_east)}"
            normalizedAzimuth >= 67.5 && normalizedAzimuth < 112.5 -> "${getString(R.string.direction)}: ${getString(R.string.east)}"
            normalizedAzimuth >= 112.5 && normalizedAzimuth < 157.5 -> "${getString(R.string.direction)}: ${getString(R.string.south_east)}"
            normalizedAzimuth >= 157.5 && normalizedAzimuth < 202.5 -> "${getString(R.string.direction)}: ${getString(R.string.south)}"
            normalizedAzimuth >= 202.5 && normalizedAzimuth < 247.5 -> "${getString(R.string.direction)}: ${getString(R.string.south_west)}"
            normalizedAzimuth >= 247.5 && normalizedAzimuth < 292.5 -> "${getString(R.string.direction)}: ${getString(R.string.west)}"
            else -> "${getString(R.string.direction)}: ${getString(R.string.north_west)}"
        }
    }

    /**
     * Called from the location service's status callback, and checks isAdded first because it may
     * run while the fragment is detaching.
     */
    private fun updateGpsStatusDisplay(status: GpsStatusInfo) {
        if (!isAdded) return
        val context = this.context ?: return

        val gpsStatusView = view?.findViewById<TextView>(R.id.tv_gps_status)

        // isAccurate is checked before hasFix, so an accurate fix gets the green label. The
        // used/total satellite counts are shown in every state.
        gpsStatusView?.text = when {
            status.isAccurate -> "✅ ${getString(R.string.gps_accurate)} (${status.accuracy.toInt()}м) 📡${locationService.usedSatellites}/${status.satelliteCount}"
            status.hasFix -> "🟡 ${getString(R.string.gps_fix_available)} (${status.accuracy.toInt()}м) 📡${locationService.usedSatellites}/${status.satelliteCount}"
            else -> "🔴 ${getString(R.string.gps_no_fix)} 📡${locationService.usedSatellites}/${status.satelliteCount}"
        }

        // Resolves ngTextColor the same way getColorFromAttr does, including the Color.RED
        // fallback.
        val typedValue = TypedValue()
        context.theme.resolveAttribute(R.attr.ngTextColor, typedValue, true)
        val textColor = if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT &&
            typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            typedValue.data
        } else {
            Color.RED
        }
        gpsStatusView?.setTextColor(textColor)
    }

    override fun onDestroyView() {
        // Cancels the loop and any pending compass re-measure before the view goes away.
        handler.removeCallbacksAndMessages(null)

        // Checked because the view can be destroyed without onViewCreated having assigned the
        // service.
        if (::locationService.isInitialized) {
            // Dropping both callbacks stops the service from calling back into a destroyed view.
            locationService.onGpsStatusChanged = null
            locationService.onLocationChanged = null
        }

        super.onDestroyView()
    }

    // Moves current towards target along the shorter way round the circle
    private fun smoothAngle(current: Float, target: Float, alpha: Float): Float {
        // Wraps into [-180, 180] to take the short way. For example, current 350 and target 10
        // give -340, which becomes +20; with alpha 0.3, the result is 356.
        var diff = target - current
        if (diff > 180f) diff -= 360f
        else if (diff < -180f) diff += 360f
        var newAngle = current + diff * alpha
        // Brings the result back into [0, 360]. For example, current 5, target 340 and alpha 0.3
        // give diff -25 and a new angle of -2.5, which is returned as 357.5.
        if (newAngle > 360f) newAngle -= 360f
        return if (newAngle < 0f) newAngle + 360 else newAngle
    }
}
