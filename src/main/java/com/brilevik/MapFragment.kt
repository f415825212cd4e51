/*
 * Shows an osmdroid map whose tiles come from one of three modes: online tiles, a Mapsforge
 * offline file, or no map with a placeholder image. On top of it the code draws saved points, the
 * track being recorded, a chosen track, a backtrack line and its own position marker with an
 * accuracy circle and heading cone. Location fixes from EnhancedLocationService reach
 * onServiceLocation, which stores the fix, rewrites the status line, advances the backtrack and
 * recentres the map while followLocation is true. Scroll and zoom listeners turn following off
 * after a delay. TrackManager flows are collected for the view's lifetime and drive the track
 * overlays. A main-thread handler runs a 250 ms compass tick and a 5 s status tick, and
 * onDestroyView removes every posted callback and drops the map, overlay references and binding.
 */
package com.brilevik

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.brilevik.databinding.FragmentHomeBinding

import java.io.File
import java.util.Locale

import kotlinx.coroutines.launch

import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.mapsforge.MapsForgeTileProvider
import org.osmdroid.mapsforge.MapsForgeTileSource
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.compass.CompassOverlay
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

class MapFragment : Fragment(), SensorEventListener {
    /**
     * Read when the MapView is built, to decide whether tile downloads start out enabled. Later
     * switches go through useOnlineTiles and useOfflineMap instead.
     */
    private val isOnlineMapsEnabled: Boolean
        get() = mapMode == OfflineMapManager.MapMode.ONLINE

    /**
     * Set in onCreateView and cleared in onDestroyView. Code that can run after the view is gone
     * checks this for null rather than using binding: posted runnables, flow collectors, location
     * callbacks and map posts.
     */
    internal var _binding: FragmentHomeBinding? = null

    /**
     * Throws if read outside the onCreateView..onDestroyView window, so only code that runs while
     * the view exists uses it.
     */
    private val binding get() = _binding!!
    /**
     * The three map buttons are created in onViewCreated before initializeMap adds them to the map
     * container. Methods that can run at other times check isInitialized before touching them.
     */
    private lateinit var btnMyLocation: Button
    private lateinit var btnAllPoints: Button
    private lateinit var btnTrack: Button
    private val gpsStatusText get() = binding.tvGpsStatus
    private val tvOsmUrl get() = binding.tvOsmUrl

    /**
     * Null before initializeMap succeeds and after onDestroyView. Every use goes through a safe
     * call or an early return.
     */
    private var mapView: MapView? = null
    private lateinit var locationManager: LocationManager
    private var compassService: CompassService? = null
    /**
     * Copied from compassService every 250 ms by compassTick. It is printed in the status line,
     * and a value of exactly 0 makes CustomLocationOverlay skip the heading cone.
     */
    private var azimuth: Float = 0f
    private var locationService: EnhancedLocationService? = null
    private var locationOverlay: MyLocationNewOverlay? = null
    /**
     * True only after initializeMap completes without an exception. While false, onResume calls
     * initializeMap again instead of forwarding onResume to the map.
     */
    private var isMapInitialized = false
    private var sensorManager: SensorManager? = null
    private var currentBearing: Float = 0f
    /**
     * Keeps CustomLocationOverlay from being added twice to the same MapView. onDestroyView resets
     * it because the next view gets a fresh MapView with no overlays.
     */
    private var locationOverlayAdded = false
    /**
     * In-memory copy of the persisted mode. onResume reloads it from OfflineMapManager and
     * compares it with the old value to decide whether the offline file must be reopened.
     */
    private var mapMode = OfflineMapManager.MapMode.OFF
    /**
     * True while the Mapsforge provider is installed. useOnlineTiles uses it to decide whether it
     * must swap providers, and onDestroyView uses it to decide whether to detach the provider.
     */
    private var usingOfflineMap = false
    /**
     * Created lazily by showMapPlaceholder once per view and then only shown or hidden.
     */
    private var placeholderView: ImageView? = null
    private val markers = mutableListOf<Marker>()

    internal var recordingLine: Polyline? = null
    private var trackLine: Polyline? = null
    private var trackStartMarker: Marker? = null
    /**
     * Latest fix as shown on the map. Accuracy is 0 when the fix has none, which skips the
     * accuracy circle. The fix time uses elapsedRealtime, so wall-clock changes do not affect the
     * staleness check.
     */
    private var currentLocation: GeoPoint? = null
    private var currentAccuracy: Float = 0f
    private var currentFixElapsed: Long = 0L

    /**
     * A fix older than this many milliseconds counts as stale: the marker turns grey and the
     * status line switches to the waiting text.
     */
    private val staleAfterMs = 30_000L

    /**
     * Reposts itself every 5 s. startCompass schedules the first run 5 s ahead and stopCompass
     * removes it. It keeps the stale-fix text and the recording duration current between fixes.
     */
    private val statusTick = object : Runnable {
        override fun run() {
            refreshStaleStatus()
            refreshRecordingStatus()
            handler.postDelayed(this, 5_000)
        }
    }

    // Периодически берём азимут у компаса и перерисовываем карту
    private val compassTick = object : Runnable {
        override fun run() {
            // Without a compass service the tick only reposts itself, so the loop keeps running
            // until stopCompass removes it.
            compassService?.let {
                azimuth = it.getCurrentAzimuth()
                mapView?.invalidate()
            }
            handler.postDelayed(this, 250)
        }
    }
    private var backtrackLine: Polyline? = null
    /**
     * Loaded by setupBacktrack. A list with fewer than two points means no backtrack is active,
     * and updateBacktrack returns at once.
     */
    private var backtrackPoints: List<TrackManager.TrackPoint> = emptyList()

    /**
     * Markers for the saved points only. refreshPointMarkers removes them from the map and
     * rebuilds them from PointManager each time.
     */
    private val pointMarkers = mutableListOf<Marker>()

    /**
     * The first fix received always centres the map at zoom 18, even when following is off.
     */
    private var isFirstLocationUpdate = true
    /**
     * Starts true. It is cleared by stopFollowingRunnable, showTrack and zoomToAllPoints. The
     * my-location button sets it again.
     */
    private var followLocation = true

    /**
     * Bound to the main looper, so the ticks and delayed runnables run on the UI thread and can
     * touch views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted with a delay by the scroll, zoom and my-location handlers. Each post removes the
     * pending copy first, so at most one is waiting and the delay restarts.
     */
    private val stopFollowingRunnable = Runnable {
        followLocation = false
    }

    /**
     * The first matching case wins. For example, mode OFFLINE with a file on disk that failed to
     * open leaves usingOfflineMap false but hasMap true, so the label reads as offline-available
     * rather than offline.
     */
    private fun updateMapModeLabel() {
        val label = _binding?.tvMapMode ?: return
        val ctx = context ?: return
        label.text = when {
            mapMode == OfflineMapManager.MapMode.ONLINE -> getString(R.string.map_mode_online)
            usingOfflineMap -> getString(R.string.map_mode_offline, OfflineMapManager.mapLabel(ctx) ?: "map")
            OfflineMapManager.hasMap(ctx) -> getString(R.string.map_mode_offline_available)
            else -> getString(R.string.map_mode_off)
        }
    }

    /**
     * Works out which tiles to show and applies them, toggles the map, buttons and placeholder,
     * then refreshes the selector and label. force is passed on to useOfflineMap so a just-changed
     * mode reopens the file.
     */
    private fun updateMapVisibility(force: Boolean = false) {
        if (_binding == null) return
        // Офлайн-режим без файла карты показываем как выключенную карту
        val effectiveMode =
            if (mapMode == OfflineMapManager.MapMode.OFFLINE && !OfflineMapManager.hasMap(requireContext())) {
                OfflineMapManager.MapMode.OFF
            } else {
                mapMode
            }
        val showMap = effectiveMode != OfflineMapManager.MapMode.OFF
        mapView?.visibility = if (showMap) View.VISIBLE else View.GONE
        // The isInitialized checks let this run without touching buttons that have not been
        // created yet.
        listOfNotNull(
            if (::btnMyLocation.isInitialized) btnMyLocation else null,
            if (::btnAllPoints.isInitialized) btnAllPoints else null,
            if (::btnTrack.isInitialized) btnTrack else null
        ).forEach { it.visibility = if (showMap) View.VISIBLE else View.GONE }
        if (showMap) {
            placeholderView?.visibility = View.GONE
            if (effectiveMode == OfflineMapManager.MapMode.ONLINE) useOnlineTiles() else useOfflineMap(force)
        } else {
            showMapPlaceholder()
        }
        updateModeSelector()
        updateMapModeLabel()
    }

    /**
     * When Mapsforge tiles are installed, the provider is detached and replaced with a new basic
     * provider. The 4–20 zoom limits set for offline are cleared with null, and the view position
     * read before the swap is restored. Otherwise only the tile source and data connection are
     * switched.
     */
    private fun useOnlineTiles() {
        val map = mapView ?: return
        if (usingOfflineMap) {
            val center = GeoPoint(map.mapCenter.latitude, map.mapCenter.longitude)
            val zoom = map.zoomLevelDouble
            map.tileProvider?.detach()
            map.setTileProvider(MapTileProviderBasic(requireContext()))
            map.setMinZoomLevel(null)
            map.setMaxZoomLevel(null)
            usingOfflineMap = false
            map.setUseDataConnection(true)
            map.setTileSource(TileSourceFactory.MAPNIK)
            redrawTiles(map, center, zoom)
            return
        }
        map.setUseDataConnection(true)
        map.setTileSource(TileSourceFactory.MAPNIK)
        map.invalidate()
    }

    /**
     * With no file on disk it shows the placeholder and leaves the provider alone. If Mapsforge
     * tiles are already installed and force is false, it only redraws. Otherwise it builds a new
     * Mapsforge source and provider from the file.
     */
    private fun useOfflineMap(force: Boolean = false) {
        val map = mapView ?: return
        val file = OfflineMapManager.mapFile(requireContext())
        if (!file.exists()) {
            showMapPlaceholder()
            return
        }
        if (usingOfflineMap && !force) {
            map.invalidate()
            return
        }
        // Read before the provider swap and handed to redrawTiles, so the view stays where the
        // user left it.
        val center = GeoPoint(map.mapCenter.latitude, map.mapCenter.longitude)
        val zoom = map.zoomLevelDouble
        try {
            // Prepares the Mapsforge library with the application before any source is built from
            // the file.
            MapsForgeTileSource.createInstance(requireActivity().application)
            val source = MapsForgeTileSource.createFromFiles(arrayOf(file))
            map.tileProvider?.detach()
            map.setTileProvider(
                MapsForgeTileProvider(SimpleRegisterReceiver(requireContext()), source, null)
            )
            // Zoom is clamped to 4–20 only while offline tiles are used. useOnlineTiles clears
            // both limits again.
            map.setMinZoomLevel(4.0)
            map.setMaxZoomLevel(20.0)
            map.setTileSource(source)
            map.setUseDataConnection(false)
            usingOfflineMap = true
            redrawTiles(map, center, zoom)
        } catch (e: Exception) {
            Log.e("MapFragment", "Не удалось открыть офлайн-карту", e)
            usingOfflineMap = false
            Toast.makeText(requireContext(), getString(R.string.offline_map_open_error), Toast.LENGTH_LONG).show()
            showMapPlaceholder()
        }
    }

    private fun redrawTiles(map: MapView, center: GeoPoint, zoom: Double) {
        map.controller.setCenter(center)
        map.controller.setZoom(zoom)
        map.invalidate()
        // Повторно применяем центр и зум в следующем кадре, если карта та же
        map.post {
            if (_binding != null && mapView === map) {
                map.controller.setCenter(center)
                map.controller.setZoom(zoom)
                map.invalidate()
            }
        }
    }

    /**
     * The placeholder is added to the map container after the map and buttons, so it covers them
     * when visible. Later calls only make it visible again.
     */
    private fun showMapPlaceholder() {
        val mapContainer = binding.mapContainer
        if (placeholderView == null) {
            val image = ImageView(requireContext()).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageResource(R.drawable.mainfone)
            }
            placeholderView = image
            mapContainer.addView(image)
        }
        placeholderView?.visibility = View.VISIBLE
    }

    /**
     * Each tick is removed before it is posted. updateLocationTracking calls this on every resume
     * and mode change, and the removal keeps two copies of a tick from running side by side.
     */
    private fun startCompass() {
        compassService?.startCompass()
        handler.removeCallbacks(compassTick)
        handler.post(compassTick)
        handler.removeCallbacks(statusTick)
        handler.postDelayed(statusTick, 5_000)
    }

    private fun stopCompass() {
        handler.removeCallbacks(compassTick)
        handler.removeCallbacks(statusTick)
        compassService?.stopCompass()
    }

    /**
     * Stale when no fix exists yet or the last one is older than staleAfterMs. For example, a fix
     * stored at elapsed 100 000 ms, checked at 131 000 ms, is 31 000 ms old, which is over 30 000,
     * so it is stale.
     */
    private fun isCurrentFixStale(): Boolean =
        currentLocation == null || SystemClock.elapsedRealtime() - currentFixElapsed > staleAfterMs

    /**
     * Writes only while the fix is stale, so a fresh fix keeps the line written by
     * updateLocationStatus. Raw GPS accuracy is shown only below 999. Invalidating the map
     * repaints the marker grey.
     */
    private fun refreshStaleStatus() {
        if (!isAdded || _binding == null || !isCurrentFixStale()) return
        val service = locationService ?: return
        val usedSatellites = service.usedSatellites
        val visibleSatellites = service.satelliteCountForDisplay
        val rawAccuracy = service.rawGpsAccuracy
        val rawText = if (rawAccuracy < 999f) getString(R.string.map_raw_accuracy, rawAccuracy.toInt()) else ""
        var text = getString(R.string.map_waiting_fix, usedSatellites, visibleSatellites, rawText)
        if (currentLocation != null) {
            // Whole seconds since the last fix, truncated. 45 800 ms gives 45.
            val ageSeconds = ((SystemClock.elapsedRealtime() - currentFixElapsed) / 1000).toInt()
            text = text + "\n" + getString(R.string.map_last_fix_age, ageSeconds)
        }
        updateGpsStatus(text)
        mapView?.invalidate()
    }

    /**
     * Any mode other than OFF starts the location overlay, listeners, compass ticks and a provider
     * check. OFF stops listeners and ticks and blanks the status text.
     */
    private fun updateLocationTracking() {
        if (mapMode != OfflineMapManager.MapMode.OFF) {
            setupLocationOverlay()
            startLocationListeners()
            startCompass()
            checkGpsStatus()
            return
        }
        stopLocationListeners()
        stopCompass()
        gpsStatusText.text = ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Order matters here. The services and mode are set first, and the buttons are built before
     * initializeMap, which adds them to the map container. The location button handler is attached
     * after that. Tracking and flow collection start only once the map exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        sensorManager = requireContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        compassService = CompassService(requireContext())
        mapMode = OfflineMapManager.mapMode(requireContext())
        setupModeSelector()

        // Sizes and margins go through dp, so the buttons keep the same physical size on every
        // screen density.
        btnMyLocation = mapButton("⦿", circle = true).apply {
            textSize = 20f
            layoutParams = FrameLayout.LayoutParams(dp(50), dp(50)).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                setMargins(0, 0, dp(14), dp(14))
            }
        }
        btnAllPoints = mapButton(getString(R.string.points)).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(38)).apply {
                gravity = Gravity.TOP or Gravity.END
                setMargins(0, dp(12), dp(14), 0)
            }
            setOnClickListener { zoomToAllPoints() }
        }
        btnTrack = mapButton(getString(R.string.track_btn)).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)).apply {
                gravity = Gravity.BOTTOM or Gravity.START
                setMargins(dp(14), 0, 0, dp(14))
            }
            setOnClickListener { (activity as? MainActivity)?.showTrackMenu() }
        }

        initializeMap(view)
        setupMyLocationButton()

        binding.btnImageAdd.setOnClickListener { (activity as? MainActivity)?.navigateToAddPoint() }
        binding.btnImageNavigate.setOnClickListener { (activity as? MainActivity)?.navigateToPointSelection() }

        updateLocationTracking()
        observeTracks()
    }

    /**
     * Each option calls onModePicked, which can refuse the change or ask for confirmation before
     * anything is persisted.
     */
    private fun setupModeSelector() {
        binding.tvModeOnline.setOnClickListener { onModePicked(OfflineMapManager.MapMode.ONLINE) }
        binding.tvModeOffline.setOnClickListener { onModePicked(OfflineMapManager.MapMode.OFFLINE) }
        binding.tvModeOff.setOnClickListener { onModePicked(OfflineMapManager.MapMode.OFF) }
        updateModeSelector()
    }

    /**
     * Picking the current mode does nothing. ONLINE always goes through the traffic warning, which
     * switches only if the user chooses Enable. OFFLINE without a map file opens a dialog and
     * leaves the mode unchanged.
     */
    private fun onModePicked(mode: OfflineMapManager.MapMode) {
        if (mode == mapMode) return
        if (mode == OfflineMapManager.MapMode.ONLINE) {
            showTrafficWarningDialog()
            return
        }
        if (mode == OfflineMapManager.MapMode.OFFLINE && !OfflineMapManager.hasMap(requireContext())) {
            showOfflineMapMissingDialog()
            return
        }
        setMapMode(mode)
    }

    /**
     * The selected option gets a tinted segment background, white bold text and full opacity. The
     * offline option is dimmed to 0.45 alpha while no map file exists.
     */
    private fun updateModeSelector() {
        val b = _binding ?: return
        val hasMap = OfflineMapManager.hasMap(requireContext())
        val accent = resolveAttributeColor(R.attr.colorPrimary, Color.GREEN)
        val textColor = resolveAttributeColor(R.attr.ngTextColor, Color.WHITE)
        for ((view, mode) in listOf(
            b.tvModeOnline to OfflineMapManager.MapMode.ONLINE,
            b.tvModeOffline to OfflineMapManager.MapMode.OFFLINE,
            b.tvModeOff to OfflineMapManager.MapMode.OFF
        )) {
            val selected = mode == mapMode
            val selectedBackground: Drawable? = if (selected) {
                // mutate keeps the tint on this copy of the drawable, so other users of the same
                // resource keep their own appearance.
                ContextCompat.getDrawable(requireContext(), R.drawable.segment_selected)?.mutate()?.apply {
                    setTint(accent)
                }
            } else {
                null
            }
            view.background = selectedBackground
            view.setTextColor(if (selected) Color.WHITE else textColor)
            view.alpha = if (mode == OfflineMapManager.MapMode.OFFLINE && !hasMap) 0.45f else 1f
            view.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    /**
     * Button colours are set after show, because AlertDialog creates its buttons only when it is
     * shown. The Settings button hands over to MainActivity.openOfflineMapSettings.
     */
    private fun showOfflineMapMissingDialog() {
        val dialog = appDialog(requireContext())
            .setTitle(getString(R.string.offline_map))
            .setMessage(getString(R.string.map_mode_offline_missing))
            .setPositiveButton(getString(R.string.settings)) { _, _ ->
                (activity as? MainActivity)?.openOfflineMapSettings()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            ?.setTextColor(resolveAttributeColor(R.attr.colorPrimary, Color.GREEN))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            ?.setTextColor(resolveAttributeColor(R.attr.colorPrimary, Color.GREEN))
    }

    /**
     * Scales by display density and truncates. For example, dp(50) at density 2.75 is 137.5, which
     * becomes 137 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Removing stateListAnimator drops the default press elevation animation, and a zero minimum
     * width lets the pill shrink to its label. The circle drawable is used only for the location
     * button.
     */
    private fun mapButton(label: String, circle: Boolean = false): Button = Button(requireContext()).apply {
        text = label
        isAllCaps = false
        textSize = 13f
        setTextColor(resolveAttributeColor(R.attr.colorPrimary, Color.GREEN))
        background = ContextCompat.getDrawable(
            requireContext(), if (circle) R.drawable.map_button_circle else R.drawable.map_button_pill
        )
        stateListAnimator = null
        elevation = dp(3).toFloat()
        minWidth = 0
        minimumWidth = 0
        setPadding(dp(14), 0, dp(14), 0)
    }

    /**
     * Falls back to defaultColor when the current theme does not define the attribute.
     */
    private fun resolveAttributeColor(attrResId: Int, defaultColor: Int): Int {
        val typedValue = TypedValue()
        return if (requireContext().theme.resolveAttribute(attrResId, typedValue, true)) {
            typedValue.data
        } else {
            defaultColor
        }
    }

    private fun hasAttribute(attrResId: Int): Boolean {
        val typedValue = TypedValue()
        return requireContext().theme.resolveAttribute(attrResId, typedValue, true)
    }

    /**
     * Not cancelable, so only the two buttons close it. The mode changes to ONLINE only through
     * the Enable button, which calls setMapMode.
     */
    private fun showTrafficWarningDialog() {
        @Suppress("DEPRECATION")
        val view = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_warning, null)
        val dialog = appDialog(requireContext())
            .setView(view)
            .setPositiveButton(getString(R.string.enable)) { d, _ ->
                setMapMode(OfflineMapManager.MapMode.ONLINE)
                d.dismiss()
            }
            .setNegativeButton(getString(R.string.cancel)) { d, _ -> d.dismiss() }
            .setCancelable(false)
            .create()
        dialog.show()
        val acc = resolveAttributeColor(R.attr.colorPrimary, Color.GREEN)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(acc)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(acc)
    }

    /**
     * Configures osmdroid's process-wide Configuration, builds the MapView with a compass overlay,
     * then adds the map, buttons, long-press overlay and point markers to the container. The
     * starting position is set before the map listener is attached, and visibility and tiles are
     * applied at the end.
     */
    private fun initializeMap(view: View) {
        val mapContainer = binding.mapContainer
        mapMode = OfflineMapManager.mapMode(requireContext())

        try {
            val ctx = requireContext()
            Configuration.getInstance().apply {
                // Falls back to "?" when the package lookup throws or returns no version name.
                val version = try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName } catch (_: Exception) { null } ?: "?"
                userAgentValue = "${ctx.packageName}/$version (+https://tracker-app.example)"

                // The osmdroid base path and tile cache live under the app cache directory.
                // cleanupOldCache later prunes this folder.
                val osmdroidDir = File(ctx.cacheDir, "osmdroid")
                if (!osmdroidDir.exists()) osmdroidDir.mkdirs()
                osmdroidBasePath = osmdroidDir
                osmdroidTileCache = File(osmdroidDir, "tiles")

                // Sets the in-memory tile cache size and the number of threads for downloading and
                // for file-system tile loading.
                cacheMapTileCount = 500.toShort()
                cacheMapTileOvershoot = 50.toShort()
                tileDownloadThreads = 3.toShort()
                tileFileSystemThreads = 3.toShort()
            }

            val map = MapView(ctx).apply {
                setTileSource(TileSourceFactory.MAPNIK)
                setMultiTouchControls(true)
                // This is only the starting setting. updateMapVisibility, called at the end,
                // installs the tiles for the real mode.
                setUseDataConnection(isOnlineMapsEnabled)
                controller.setZoom(18.0)
            }

            // Компас
            val compassProvider = InternalCompassOrientationProvider(requireContext())
            val compass = CompassOverlay(requireContext(), compassProvider, map)
            compass.enableCompass()
            map.overlays.add(compass)

            mapView = map
            setInitialLocation()
            // The listener is added once the map is laid out, after the start position above has
            // been applied, so that only later moves can turn following off.
            map.addOnFirstLayoutListener { _, _, _, _, _ -> setMapListener() }
            // The map is added first, so the buttons added after it are drawn on top of it.
            mapContainer.addView(map)
            mapContainer.addView(btnMyLocation)
            mapContainer.addView(btnAllPoints)
            mapContainer.addView(btnTrack)
            addLongPressOverlay()
            refreshPointMarkers()
            isMapInitialized = true
            updateMapVisibility(force = false)

            logCacheInfo()

        } catch (e: Exception) {
            Log.e("MapFragment", "Ошибка инициализации карты", e)
            updateGpsStatus(getString(R.string.error) + ": ${e.message}")
        }
    }

    private fun logCacheInfo() {
        val tileCache = Configuration.getInstance().osmdroidTileCache
        if (tileCache != null && tileCache.exists()) {
            val tilesSize = getFolderSize(tileCache)
            val totalFiles = tileCache.listFiles()?.size ?: 0
        }
    }

    /**
     * Recursive sum of file lengths. An empty folder, or one whose listFiles returns null, counts
     * as 0.
     */
    private fun getFolderSize(folder: File): Long {
        var size: Long = 0
        folder.listFiles()?.forEach { file ->
            size += if (file.isFile) file.length() else getFolderSize(file)
        }
        return size
    }

    /**
     * Creates the location service once per view and routes its fixes to onServiceLocation. Adds
     * the drawing overlay once per MapView, tracked by locationOverlayAdded.
     */
    private fun setupLocationOverlay() {
        if (locationService == null) {
            locationService = EnhancedLocationService(requireContext()).also {
                it.onLocationChanged = { location -> onServiceLocation(location) }
            }
        }
        if (!locationOverlayAdded) {
            mapView?.overlays?.add(CustomLocationOverlay())
            locationOverlayAdded = true
        }
    }

    /**
     * Ignored once the fragment is detached or the view is gone. Otherwise the fix updates compass
     * declination and the stored position, accuracy and time, then the status line and backtrack,
     * before any camera move and repaint.
     */
    private fun onServiceLocation(location: Location) {
        if (!isAdded || _binding == null) return

        compassService?.updateDeclination(location)

        currentLocation = GeoPoint(location.latitude, location.longitude)
        currentAccuracy = if (location.hasAccuracy()) location.accuracy else 0f
        currentFixElapsed = SystemClock.elapsedRealtime()
        updateLocationStatus(location)
        updateBacktrack(location.latitude, location.longitude)

        // Later fixes move the camera only while following and only when accuracy is under 50 m.
        // An 80 m fix is stored and drawn but leaves the map where it is. Android reports 0 for a
        // fix without accuracy, so such a fix also passes the check.
        if (isFirstLocationUpdate) {
            isFirstLocationUpdate = false
            mapView?.controller?.animateTo(currentLocation)
            mapView?.controller?.setZoom(18.0)
        } else if (followLocation) {
            if (location.accuracy < 50f) {
                smoothMoveToLocation(location)
            }
        }

        mapView?.invalidate()
    }

    /**
     * Three collectors run on viewLifecycleOwner's scope, so they stop when the view is destroyed
     * and restart with the next view. Recording state drives the orange line and status,
     * trackToShow drives the blue track, and backtrackTrack drives the green line.
     */
    private fun observeTracks() {
        viewLifecycleOwner.lifecycleScope.launch {
            TrackManager.recordingState.collect { state ->
                updateTrackButton()
                refreshRecordingStatus()
                if (state is TrackManager.RecordingState.Recording) drawRecordingLine()
                else {
                    removeLine(recordingLine)
                    recordingLine = null
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            TrackManager.trackToShow.collect { showTrack(it) }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            TrackManager.backtrackTrack
                .collect { setupBacktrack(it) }
        }
    }

    /**
     * While recording, the label gets a leading dot and turns red. Otherwise it uses the theme's
     * primary colour.
     */
    private fun updateTrackButton() {
        if (!::btnTrack.isInitialized) return
        val recording = TrackManager.isRecording
        btnTrack.text = if (recording) "● ${getString(R.string.track_btn)}"
        else getString(R.string.track_btn)
        btnTrack.setTextColor(
            if (recording) Color.RED else resolveAttributeColor(R.attr.colorPrimary, Color.GREEN)
        )
    }

    /**
     * statusTick calls this every 5 s, so the elapsed time, measured from startedAt to now, keeps
     * advancing between recording state emissions.
     */
    private fun refreshRecordingStatus() {
        val recording = TrackManager.recordingState.value as? TrackManager.RecordingState.Recording
        val b = _binding ?: return
        // While a backtrack is active, tvTrackStatus belongs to updateBacktrack, so the recording
        // status must not overwrite it. Otherwise the line goes away once nothing is recorded.
        if (TrackManager.backtrackTrack.value != null) return
        b.tvTrackStatus.visibility = if (recording != null) View.VISIBLE else View.GONE
        recording ?: return
        b.tvTrackStatus.text = getString(
            R.string.track_recording_status,
            TrackManager.formatDistance(requireContext(), recording.distanceMeters),
            TrackManager.formatDuration(requireContext(), System.currentTimeMillis() - recording.startedAt)
        )
    }

    private fun geo(points: List<TrackManager.TrackPoint>) = points.map { GeoPoint(it.lat, it.lon) }

    /**
     * The line is created lazily once there are at least two points. If it holds exactly one point
     * fewer than the recording, only the newest point is appended. Any other mismatch replaces all
     * points. For example, 10 drawn and 11 recorded appends one, while 10 drawn and 14 recorded
     * resets all 14.
     */
    internal fun drawRecordingLine() {
        val map = mapView ?: return
        val points = TrackManager.recordedPoints
        if (points.size < 2) return
        val line = recordingLine ?: Polyline(map).also {
            it.outlinePaint.color = Color.rgb(230, 80, 40)
            it.outlinePaint.strokeWidth = 8f
            map.overlays.add(it)
            recordingLine = it
        }
        if (line.actualPoints.size == points.size - 1) {
            line.addPoint(GeoPoint(points.last().lat, points.last().lon))
        } else {
            line.setPoints(geo(points))
        }
        map.invalidate()
    }

    /**
     * Removes the overlay and repaints, but the caller must also clear its own reference to the
     * line.
     */
    internal fun removeLine(line: Polyline?) {
        if (line != null) {
            mapView?.overlays?.remove(line)
            mapView?.invalidate()
        }
    }

    /**
     * Always clears the previous blue line and start marker first. A null id only repaints. A
     * track with fewer than two stored points leaves nothing drawn. Otherwise it draws the line
     * and a start marker titled with the track name.
     */
    internal fun showTrack(trackId: Long?) {
        val map = mapView ?: return
        removeLine(trackLine)
        trackLine = null
        trackStartMarker?.let { map.overlays.remove(it) }
        trackStartMarker = null
        if (trackId == null) {
            map.invalidate()
            return
        }
        val points = TrackManager.points(requireContext(), trackId)
        if (points.size < 2) return
        trackLine = Polyline(map).also {
            it.outlinePaint.color = Color.rgb(40, 120, 230)
            it.outlinePaint.strokeWidth = 8f
            it.setPoints(geo(points))
            map.overlays.add(it)
        }
        // Маркер старта трека
        trackStartMarker = Marker(map).apply {
            position = GeoPoint(points.first().lat, points.first().lon)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_map_point)
            title = TrackManager.track(requireContext(), trackId)?.name
        }.also { map.overlays.add(it) }
        // Following is turned off so the next fix does not pull the map away from the fitted
        // track. The bounds are enlarged by 1.3 with a 60 px border. A hidden map (mode Off) has
        // no size to fit into, and osmdroid never returns from fitting it.
        followLocation = false
        if (map.width > 0 && map.height > 0) map.zoomToBoundingBox(
            BoundingBox.fromGeoPoints(geo(points)).increaseByScale(1.3f),
            true, 60
        )
    }

    /**
     * A null id clears the green line and points, restores whatever trackToShow holds and hides
     * the status line unless recording. Otherwise the track is drawn in full through showTrack,
     * the status line is shown and the current fix, if any, advances progress at once.
     */
    internal fun setupBacktrack(trackId: Long?) {
        removeLine(backtrackLine)
        backtrackLine = null
        if (trackId == null) {
            backtrackPoints = emptyList()
            showTrack(TrackManager.trackToShow.value)
            if (!TrackManager.isRecording) {
                _binding?.tvTrackStatus?.visibility = View.GONE
            }
            return
        }
        backtrackPoints = TrackManager.points(requireContext(), trackId)
        // A track too short to follow is treated as no backtrack, and the previously drawn lines
        // stay as they are.
        if (backtrackPoints.size < 2) {
            backtrackPoints = emptyList()
            return
        }
        showTrack(trackId)

        _binding?.tvTrackStatus?.visibility = View.VISIBLE
        currentLocation?.let { updateBacktrack(it.latitude, it.longitude) }
    }

    /**
     * Finds the track point nearest the fix and redraws the thick green line from the track start
     * up to and including that point. The status shows the remaining distance to the start, and
     * adds the off-track distance when the fix is more than 50 m from that point.
     */
    private fun updateBacktrack(lat: Double, lon: Double) {
        val map = mapView ?: return
        val points = backtrackPoints
        if (points.size < 2 || _binding == null) return
        val idx = TrackManager.nearestIndex(points, lat, lon).takeIf { it >= 0 } ?: return

        val line = backtrackLine ?: Polyline(map).also {
            it.outlinePaint.color = Color.rgb(60, 200, 90)
            it.outlinePaint.strokeWidth = 14f
            map.overlays.add(it)
            backtrackLine = it
        }
        // subList's end is exclusive, so idx + 1 keeps the nearest point. With idx 7, points 0 to
        // 7 are drawn.
        line.setPoints(geo(points.subList(0, idx + 1)))

        // The fix is wrapped in a temporary TrackPoint only so TrackManager.distanceBetween can
        // measure from the nearest track point.
        val offTrackM = TrackManager.distanceBetween(points[idx], TrackManager.TrackPoint(lat, lon, 0))
        val left = TrackManager.distanceToStart(points, idx)
        // _binding was checked for null at the top of this method, and nothing in between clears
        // it.
        _binding!!.tvTrackStatus.apply {
            visibility = View.VISIBLE
            text = if (offTrackM > 50) getString(
                R.string.backtrack_off_track,
                TrackManager.formatDistance(requireContext(), offTrackM),
                TrackManager.formatDistance(requireContext(), left)
            ) else getString(
                R.string.backtrack_status,
                TrackManager.formatDistance(requireContext(), left)
            )
        }
        map.invalidate()
    }

    /**
     * Removes only the markers it created earlier, then adds one marker per saved point. All
     * markers share one icon drawable. The click listener opens showPointDialog and returns true,
     * which marks the click as handled.
     */
    private fun refreshPointMarkers() {
        val map = mapView ?: return

        pointMarkers.forEach { map.overlays.remove(it) }
        pointMarkers.clear()

        val pointIcon = ContextCompat.getDrawable(
            requireContext(), R.drawable.ic_map_point
        )

        for (point in PointManager.getPoints()) {
            val marker = Marker(map).apply {
                position = GeoPoint(point.latitude, point.longitude)
                title = PointManager.getBaseName(point)
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                if (pointIcon != null) icon = pointIcon
                setOnMarkerClickListener { _, _ -> showPointDialog(point); true }
            }
            map.overlays.add(marker)
            pointMarkers.add(marker)
        }

        map.invalidate()
    }

    /**
     * The distance line appears only when a current fix exists, measured with
     * Location.distanceBetween into result[0]. Coordinates are printed with six decimals using
     * Locale.US, so the decimal separator is always a dot.
     */
    private fun showPointDialog(point: MushroomPoint) {
        if (!isAdded) return
        val ctx = requireContext()
        val distanceText = currentLocation?.let { here ->
            val result = FloatArray(1)
            Location.distanceBetween(
                here.latitude, here.longitude, point.latitude, point.longitude, result
            )
            "\n${getString(R.string.distance)}: ${formatDistance(result[0])}"
        }.orEmpty()

        val message = String.format(Locale.US, "%.6f", point.latitude) + ", " +
                String.format(Locale.US, "%.6f", point.longitude) +
                "\n${getString(R.string.creation_date)}: ${PointManager.getDateFromPointName(point)}$distanceText"

        appDialog(ctx)
            .setTitle(PointManager.getBaseName(point))
            .setMessage(message)
            .setPositiveButton(getString(R.string.navigation)) { _, _ ->
                (activity as? MainActivity)?.startNavigation(point)
            }
            .setNeutralButton(getString(R.string.edit)) { _, _ ->
                (activity as? MainActivity)?.showPointEditorFragment(
                    PointEditorFragment.newInstance(point)
                )
            }
            .setNegativeButton(getString(R.string.close), null)
            .show()
    }

    /**
     * One decimal place in kilometres from 1000 m up, whole metres below. For example, 1530 gives
     * 1.5 км and 999.9 gives 999 м.
     */
    private fun formatDistance(meters: Float): String =
        if (meters >= 1000) String.format("%.1f км", meters / 1000) else "${meters.toInt()} м"

    /**
     * Turns following off so the next fix does not pull the camera back, and refreshes markers so
     * newly saved points appear. One point is centred at zoom 17. More points are fitted to their
     * bounds enlarged by 1.3 with a 60 px border.
     */
    private fun zoomToAllPoints() {
        val map = mapView ?: return
        val points = PointManager.getPoints()
        if (points.isEmpty()) {
            Toast.makeText(requireContext(), getString(R.string.no_points), Toast.LENGTH_SHORT).show()
            return
        }

        followLocation = false

        refreshPointMarkers()

        if (points.size == 1) {
            map.controller.animateTo(GeoPoint(points[0].latitude, points[0].longitude))
            map.controller.setZoom(17.0)
            return
        }

        val geoPoints = points.map { GeoPoint(it.latitude, it.longitude) }
        val bounds = BoundingBox.fromGeoPoints(geoPoints)
        map.zoomToBoundingBox(bounds.increaseByScale(1.3f), true, 60)
    }

    /**
     * The events overlay is inserted at index 0, the bottom of the overlay list, so overlays added
     * later, such as markers, see touches before it. Long presses are consumed, and single taps
     * return false and pass on.
     */
    private fun addLongPressOverlay() {
        val map = mapView ?: return
        val receiver = object : MapEventsReceiver {
            override fun longPressHelper(p: GeoPoint?): Boolean {
                p?.let { askCreatePointHere(it) }
                return true
            }

            override fun singleTapConfirmedHelper(p: GeoPoint?) = false
        }
        map.overlays.add(0, MapEventsOverlay(receiver))
    }

    /**
     * The Save handler is attached in the show listener, replacing the default one, so the dialog
     * stays open when the name is empty or saving fails. It closes only on
     * SavePointResult.Success, and then the markers are rebuilt.
     */
    private fun askCreatePointHere(where: GeoPoint) {
        if (!isAdded) return
        val ctx = requireContext()
        val input = EditText(ctx).apply {
            hint = getString(R.string.enter_point_name)
            setSingleLine()
            // Names are limited to 40 characters and then trimmed before the empty check.
            filters = arrayOf(InputFilter.LengthFilter(40))
            setTextColor(resolveAttributeColor(R.attr.ngTextColor, Color.WHITE))
            setPadding(40, 30, 40, 10)
        }

        val dialog = appDialog(ctx)
            .setTitle(getString(R.string.map_create_point_here))
            .setMessage(
                String.format(Locale.US, "%.6f", where.latitude) + ", " +
                        String.format(Locale.US, "%.6f", where.longitude)
            )
            .setView(input)
            .setPositiveButton(getString(R.string.save), null)
            .setNegativeButton(getString(R.string.cancel), null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = input.text.toString().trim()
                if (name.isEmpty()) {
                    Toast.makeText(ctx, getString(R.string.enter_point_name), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                val newPoint = MushroomPoint(
                    name = name,
                    latitude = where.latitude,
                    longitude = where.longitude
                )
                val result = PointManager.savePoint(ctx, newPoint)

                when (result) {
                    is SavePointResult.Success -> {
                        dialog.dismiss()
                        Toast.makeText(ctx, getString(R.string.point_saved), Toast.LENGTH_SHORT).show()
                        refreshPointMarkers()
                    }
                    is SavePointResult.Error -> {
                        Toast.makeText(ctx, result.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * Retries map creation if it failed earlier. It reloads the persisted mode, since it may have
     * changed elsewhere, reapplies tracking and visibility, and forces the offline file to reopen
     * only when the mode changed. Markers are rebuilt for points saved elsewhere.
     */
    override fun onResume() {
        super.onResume()
        try {
            if (isMapInitialized) {
                mapView?.onResume()
            } else {
                view?.let { initializeMap(it) }
            }
            val newMode = OfflineMapManager.mapMode(requireContext())
            val modeChanged = newMode != mapMode
            mapMode = newMode
            updateLocationTracking()
            updateMapVisibility(force = modeChanged)

            refreshPointMarkers()

            val prefs = requireContext().getSharedPreferences("map_cache", Context.MODE_PRIVATE)
            val lastCleanup = prefs.getLong("last_cache_cleanup", 0)
            val now = System.currentTimeMillis()

            // 24 * 60 * 60 * 1000 is 86 400 000 ms, so the tile cache is pruned at most once a
            // day. The time of the last pruning is stored in the map_cache preferences.
            if (now - lastCleanup > 24 * 60 * 60 * 1000) {
                cleanupOldCache()
                prefs.edit().putLong("last_cache_cleanup", now).apply()
            }

        } catch (e: Exception) {
        }
    }

    /**
     * Checks only the direct entries of the tile cache folder and deletes those last modified more
     * than 7 days ago, which is 604 800 000 ms.
     */
    private fun cleanupOldCache() {
        try {
            val tileCache = Configuration.getInstance().osmdroidTileCache
            if (tileCache != null && tileCache.exists()) {
                val now = System.currentTimeMillis()
                tileCache.listFiles()?.forEach { file ->
                    if (now - file.lastModified() > 7 * 24 * 60 * 60 * 1000) {
                        file.delete()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Stops location updates and both ticks while the fragment is not in the foreground, and
     * cancels any pending follow-off timer. onResume restarts them through updateLocationTracking.
     */
    override fun onPause() {
        super.onPause()
        try {

            if (isMapInitialized) {
                mapView?.onPause()
            }
            stopLocationListeners()
            stopCompass()
            handler.removeCallbacks(stopFollowingRunnable)
        } catch (e: Exception) {
        }
    }

    private fun setMapListener() {
        mapView?.addMapListener(object : MapListener {
            override fun onScroll(event: ScrollEvent?): Boolean {
                // Scrolling while following starts a 3 s timer that turns following off. Further
                // scrolls restart the timer. The map's own animated moves don't count.
                if (event != null && followLocation && mapView?.isAnimating == false) {
                    handler.removeCallbacks(stopFollowingRunnable)
                    handler.postDelayed(stopFollowingRunnable, 3000)
                }
                return false
            }

            // Only a zoom that leaves the level at 18 or more starts the 3 s follow-off timer.
            // Zooming out below 18 keeps following on. Both handlers return false so other
            // listeners still receive the event.
            override fun onZoom(event: ZoomEvent?): Boolean {
                if (event != null && followLocation) {
                    if ((mapView?.zoomLevelDouble ?: 0.0) >= 18.0) {
                        handler.removeCallbacks(stopFollowingRunnable)
                        handler.postDelayed(stopFollowingRunnable, 3000)
                    }
                }
                return false
            }
        })
    }

    /**
     * Tries the last GPS fix, then the last network fix. Without either, the map is centred on a
     * fixed coordinate and the status reports no fix.
     */
    private fun setInitialLocation() {
        val location = getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

        if (location != null) {
            mapView?.controller?.setCenter(GeoPoint(location.latitude, location.longitude))
            updateGpsStatus(getString(R.string.gps_searching))
        } else {
            mapView?.controller?.setCenter(GeoPoint(53.9, 27.5667))
            updateGpsStatus(getString(R.string.gps_no_fix))
        }
    }

    /**
     * Returns null instead of throwing when location permission is missing.
     */
    private fun getLastKnownLocation(provider: String): Location? {
        return try {
            locationManager.getLastKnownLocation(provider)
        } catch (e: SecurityException) {
            null
        }
    }

    /**
     * Turns following back on and recentres. The button dims to 0.7 alpha for 1 s as feedback, and
     * the restore is skipped if the view is gone by then.
     */
    private fun setupMyLocationButton() {
        btnMyLocation.setOnClickListener {
            followLocation = true
            moveToCurrentLocation()

            btnMyLocation.alpha = 0.7f
            handler.postDelayed({
                if (isAdded && _binding != null) {
                    btnMyLocation.alpha = 1.0f
                }
            }, 1000)
        }
    }

    /**
     * Animates to the stored currentLocation. While following, any zoom other than exactly 18 is
     * set back to 18 on the next accurate fix.
     */
    private fun smoothMoveToLocation(location: Location) {
        val geoPoint = currentLocation ?: return
        mapView?.controller?.animateTo(geoPoint)

        if ((mapView?.zoomLevelDouble ?: 0.0) == 18.0) return
        mapView?.controller?.setZoom(18.0)
    }

    /**
     * The first branch runs only when a current fix and a map controller both exist, since both
     * sides of the && must be non-null. Without a current fix it falls back to the last known GPS
     * or network location. With neither, it reports no fix. Every path except the missing-map case
     * posts the follow-off timer for 5 s.
     */
    private fun moveToCurrentLocation() {
        if (currentLocation?.let { mapView?.controller?.animateTo(it) } != null
            && mapView?.controller?.setZoom(18.0) != null) {

            handler.removeCallbacks(stopFollowingRunnable)
            handler.postDelayed(stopFollowingRunnable, 5000)
            return
        }

        val location = getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

        location?.let {
            mapView?.controller?.animateTo(
                GeoPoint(it.latitude, it.longitude)
            )
            mapView?.controller?.setZoom(18.0)
            refreshStaleStatus()
        } ?: run {
            updateGpsStatus(getString(R.string.gps_no_fix))
        }

        handler.removeCallbacks(stopFollowingRunnable)
        handler.postDelayed(stopFollowingRunnable, 5000)
    }

    /**
     * Turns following off so the next fix does not move the camera away, zooms to 20 and opens the
     * marker's info window.
     */
    private fun zoomOnMarker(marker: Marker) {
        followLocation = false
        val point = marker.position
        mapView?.controller?.animateTo(point)
        mapView?.controller?.setZoom(20.0)
        marker.showInfoWindow()
    }

    /**
     * Adds the marker to the separate markers list, not pointMarkers, so refreshPointMarkers
     * leaves it on the map.
     */
    private fun addMarkerWithZoom(geoPoint: GeoPoint, title: String) {
        followLocation = false
        val marker = Marker(mapView).apply {
            position = geoPoint
            this.title = title
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
        }
        mapView?.overlays?.add(marker)
        markers.add(marker)
        mapView?.invalidate()
        zoomOnMarker(marker)
    }

    /**
     * Builds one status line from the fix source, used satellites, accuracy and the last compass
     * azimuth, then colours three parts with the theme text colour. Each span's bounds come from
     * measuring prefix strings built the same way as baseText. For example, with source GPS and 7
     * satellites the first span covers just the 7.
     */
    private fun updateLocationStatus(location: Location) {
        if (!isAdded || _binding == null) return

        val usedSatellites = locationService?.usedSatellites ?: 0
        val accuracy = location.accuracy
        val source = when (locationService?.lastFixSource) {
            EnhancedLocationService.FixSource.GPS -> "GPS"
            EnhancedLocationService.FixSource.FUSED -> getString(R.string.map_source_fused)
            EnhancedLocationService.FixSource.NETWORK -> getString(R.string.network)
            null -> location.provider ?: "?"
        }

        val compassText = " 🧭: ${"%.0f".format(azimuth)}°"

        val baseText = "$source | 📡: $usedSatellites (±): ${"%.1f".format(accuracy)}м | $compassText"

        val spannableText = SpannableString(baseText)

        val value = TypedValue()
        val theme = context?.theme ?: return
        theme.resolveAttribute(R.attr.ngTextColor, value, true)
        // Uses the fallback colour when ngTextColor is missing or resolves to something other than
        // a colour integer.
        val color = if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT &&
            value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            value.data
        } else {
            Color.parseColor("#be5103")
        }

        spannableText.setSpan(
            ForegroundColorSpan(color),
            "$source | 📡: ".length,
            ("$source | 📡: $usedSatellites").length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableText.setSpan(
            ForegroundColorSpan(color),
            ("$source | 📡: $usedSatellites (±): ").length,
            ("$source | 📡: $usedSatellites (±): ${String.format("%.1f", accuracy)}м").length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        if (compassText.isNotEmpty()) {
            val compassStart = baseText.indexOf(compassText)
            val compassEnd = compassStart + compassText.length
            spannableText.setSpan(
                ForegroundColorSpan(color),
                compassStart,
                compassEnd,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        gpsStatusText.text = spannableText
    }

    /**
     * Values 0 and 1 show the no-fix text, 2 shows the searching text, and any other value leaves
     * the status unchanged.
     */
    private fun updateGpsProviderStatus(status: Int) {
        if (!isAdded) return

        when (status) {
            0 -> updateGpsStatus(getString(R.string.gps_no_fix))
            1 -> updateGpsStatus(getString(R.string.gps_no_fix))
            2 -> updateGpsStatus(getString(R.string.gps_searching))
        }
    }

    /**
     * GPS takes priority over network. With only network enabled, the line warns of low accuracy.
     * With neither, it reports that location is disabled.
     */
    private fun checkGpsStatus() {
        if (!isAdded) return

        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        when {
            gpsEnabled -> updateGpsStatus(getString(R.string.gps_searching))
            networkEnabled -> updateGpsStatus(
                "${getString(R.string.network)} ${getString(R.string.current_location)}, ${getString(R.string.gps_low_accuracy)}"
            )
            else -> updateGpsStatus(getString(R.string.gps_disabled))
        }
    }

    private fun updateGpsStatus(message: String) {
        if (!isAdded || _binding == null) return
        gpsStatusText.text = message
    }

    /**
     * Stops before starting again, so updates are never requested twice.
     */
    private fun restartLocationListeners() {
        stopLocationListeners()
        startLocationListeners()
    }

    /**
     * Does nothing before setupLocationOverlay has created the service. Without permission, it
     * shows a message and never requests updates.
     */
    private fun startLocationListeners() {
        val service = locationService ?: return
        if (!service.hasLocationPermission()) {
            updateGpsStatus(getString(R.string.permission_required))
            return
        }
        service.startLocationUpdates()
    }

    private fun stopLocationListeners() {
        locationService?.stopLocationUpdates()
    }

    /**
     * All handler work is removed first, including the ticks, the follow-off timer and the button
     * alpha restore. The location callback is then unhooked, overlay references are dropped for
     * the next view's fresh MapView, and the offline provider is detached before the map itself.
     */
    override fun onDestroyView() {
        handler.removeCallbacksAndMessages(null)
        stopLocationListeners()
        stopCompass()
        locationService?.onLocationChanged = null
        locationService = null
        locationOverlayAdded = false
        pointMarkers.clear()
        recordingLine = null
        trackLine = null
        backtrackLine = null
        trackStartMarker = null

        if (usingOfflineMap) {
            mapView?.tileProvider?.detach()
            usingOfflineMap = false
        }
        mapView?.onDetach()
        mapView = null
        locationOverlay = null
        isMapInitialized = false
        _binding = null
        super.onDestroyView()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    override fun onSensorChanged(event: SensorEvent?) {}

    /**
     * Persists the mode, applies it with a forced tile reload, then starts or stops location
     * tracking to match. This is the only path from the mode selector and the warning dialog that
     * writes the mode.
     */
    fun setMapMode(mode: OfflineMapManager.MapMode) {
        mapMode = mode
        OfflineMapManager.setMapMode(requireContext(), mode)
        updateMapVisibility(force = true)
        updateLocationTracking()
    }

    /**
     * An inner class, so every draw reads the fragment's current fix, accuracy, staleness and
     * azimuth directly. The paints are allocated once and only their colours change between draws.
     */
    private inner class CustomLocationOverlay : Overlay() {

        private val pointPaint = Paint().apply {
            color = Color.BLUE
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        private val borderPaint = Paint().apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 3f
            isAntiAlias = true
        }

        private val accuracyFillPaint = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        private val accuracyStrokePaint = Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f
            isAntiAlias = true
        }

        private val directionPaint = Paint().apply {
            color = Color.RED
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        private val directionLinePaint = Paint().apply {
            color = Color.RED
            style = Paint.Style.STROKE
            strokeWidth = 4f
            isAntiAlias = true
        }

        private val conePaint = Paint().apply {
            color = Color.argb(60, 255, 0, 0)
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        /**
         * Skips the shadow pass and draws nothing until a first fix exists. The accuracy circle
         * comes first, then the dot with a white border, then the heading cone when azimuth is
         * non-zero.
         */
        override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
            if (shadow) return
            val gp = currentLocation ?: return
            val projection = mapView.projection
            val screenPoint = projection.toPixels(gp, null)
            val stale = isCurrentFixStale()

            if (currentAccuracy > 0f) {
                // The accuracy radius in pixels is found by projecting a point currentAccuracy
                // metres due north and taking the vertical pixel distance. At 0.5 m per pixel, 20
                // m gives 40 px. Radii of 16 px or less are skipped, since the 15 px dot would
                // cover them.
                val edgePoint = projection.toPixels(
                    gp.destinationPoint(currentAccuracy.toDouble(), 0.0), null
                )
                val radiusPixels = kotlin.math.abs(screenPoint.y - edgePoint.y).toFloat()
                if (radiusPixels > 16f) {
                    accuracyFillPaint.color =
                        if (stale) Color.argb(40, 128, 128, 128) else Color.argb(45, 33, 150, 243)
                    accuracyStrokePaint.color =
                        if (stale) Color.argb(120, 128, 128, 128) else Color.argb(140, 33, 150, 243)
                    canvas.drawCircle(
                        screenPoint.x.toFloat(), screenPoint.y.toFloat(), radiusPixels, accuracyFillPaint
                    )
                    canvas.drawCircle(
                        screenPoint.x.toFloat(), screenPoint.y.toFloat(), radiusPixels, accuracyStrokePaint
                    )
                }
            }

            // Grey instead of blue once the fix is older than staleAfterMs, and the accuracy
            // circle above greys out the same way.
            pointPaint.color = if (stale) Color.GRAY else Color.BLUE
            canvas.drawCircle(screenPoint.x.toFloat(), screenPoint.y.toFloat(), 15f, pointPaint)
            canvas.drawCircle(screenPoint.x.toFloat(), screenPoint.y.toFloat(), 15f, borderPaint)

            if (azimuth == 0f) return

            val directionRadians = Math.toRadians(azimuth.toDouble())

            drawViewSector(
                canvas,
                screenPoint,
                directionRadians
            )
        }

        /**
         * Draws a 45° wedge of radius 90 px centred on the screen point: a translucent fill, then
         * an outline. useCenter is true, so both arcs close back to the centre.
         */
        private fun drawViewSector(canvas: Canvas, center: Point, directionRadians: Double) {
            val sectorRadius = 90f
            val sectorAngle = 45f

            val oval = RectF(
                center.x - sectorRadius,
                center.y - sectorRadius,
                center.x + sectorRadius,
                center.y + sectorRadius
            )

            // Canvas angle 0 points east and compass 0 points north, so the heading is azimuth-90 in
            // canvas degrees. The 45° arc starts half its width before that, so it is centred on the
            // heading. With azimuth 90 it spans -22.5° to 22.5°.
            val startAngle = Math.toDegrees(directionRadians) - 90 - sectorAngle / 2

            // Reassigned on every draw, which replaces the red set when conePaint was created.
            conePaint.color = Color.parseColor("#201abc9c")
            canvas.drawArc(oval, startAngle.toFloat(), sectorAngle, true, conePaint)

            val scanPaint = Paint().apply {
                color = Color.argb(80, 0, 140, 0)
                style = Paint.Style.STROKE
                strokeWidth = 2f
                isAntiAlias = true
            }

            canvas.drawArc(oval, startAngle.toFloat(), sectorAngle, true, scanPaint)
        }
    }
}
