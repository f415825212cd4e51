/*
 * Merges fixes from the platform GPS and network providers and, when Play Services is present, the
 * fused provider into one smoothed position, and pushes it to onLocationChanged and status to
 * onGpsStatusChanged. startLocationUpdates must run first: it obtains the LocationManager, clears
 * history and Kalman state, registers listeners and the GNSS status callback, seeds from recent
 * last-known fixes and starts a three-second status poll, which stopLocationUpdates undoes.
 * Accepted GPS and fused fixes go through acceptFix, which stores them in a bounded history, runs
 * them through the Kalman filter and, while stationary, blends in an accuracy-weighted mean of
 * recent samples. Network fixes only stand in when GPS has been quiet and nothing accurate is
 * known.
 */
package com.brilevik

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import kotlin.math.max
import kotlin.math.sqrt

/**
 * Serves as its own LocationListener, so GPS and network updates reach the same instance and one
 * removeUpdates call stops both.
 */
class EnhancedLocationService(context: Context) : LocationListener {

    /**
     * Set by acceptFix, the network handler and the fused last-location seed; the last-known seed
     * in startLocationUpdates leaves it null.
     */
    enum class FixSource { GPS, FUSED, NETWORK }

    private val appContext = context.applicationContext
    private lateinit var locationManager: LocationManager
    var currentLocation: Location? = null
        private set

    /** Источник текущей координаты. */
    var lastFixSource: FixSource? = null
        private set

    /**
     * Holds raw accepted GPS and fused fixes, not the enhanced results, each stamped with
     * elapsedRealtime at receipt; network fixes never enter it.
     */
    private val locationHistory = mutableListOf<TimedFix>()
    /**
     * Adding a 41st fix drops the oldest, which bounds memory and the averaging work in
     * recentSamples.
     */
    private val maxHistorySize          = 40
    private val kalmanFilter            = KalmanFilter()
    /**
     * Used both as the GPS minimum time and as the fused request interval.
     */
    private val locationUpdateInterval  = 1000L
    /** Фиксы с радиусом точности больше этого (метры) отбрасываются. */
    private val maxAccuracyToUseMeters  = 30f
    private val goodAccuracyMeters      = 12f
    /**
     * Fixes reporting a speed above this count as moving, so they skip averaging and are left out
     * of the sample windows.
     */
    private val movingSpeedMps          = 1.0f
    /**
     * Last-known fixes older than two minutes are ignored by freshOrNull.
     */
    private val maxLastKnownAgeMs       = 120_000L

    private val enhanceWindowMs = 8_000L
    private val saveWindowMs = 12_000L

    /**
     * Zero means GPS updates arrive on time alone, whatever the distance moved.
     */
    private var minUpdateDistance   = 0f
    /**
     * Holds the latest raw GPS accuracy, including fixes later rejected; 999 stays until the first
     * GPS fix that reports accuracy.
     */
    private var locationAccuracy    = 999f
    private var satelliteCount      = 0
    var usedSatellites              = 0
        private set

    private var fusedClient: FusedLocationProviderClient? = null
    private var fusedCallback: LocationCallback? = null

    /**
     * Wall-clock time of the last accepted GPS fix; 0 means none since start, which keeps hasFix
     * false and lets network fixes through.
     */
    private var lastGpsFixTime = 0L

    var onLocationChanged: ((Location) -> Unit)? = null
    var onGpsStatusChanged: ((GpsStatusInfo) -> Unit)? = null

    data class GpsStatusInfo(
        val hasFix: Boolean,
        val accuracy: Float,
        val satelliteCount: Int,
        val usedSatellites: Int,
        val isAccurate: Boolean,
        val lastUpdate: Long
    )

    private val gpsMonitorHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every three seconds until removeCallbacks, so status keeps refreshing even
     * when no fixes arrive.
     */
    private val gpsQualityMonitor = object : Runnable {
        override fun run() {
            updateGpsStatus()
            gpsMonitorHandler.postDelayed(this, 3000)
        }
    }

    /**
     * receivedAt uses elapsedRealtime so the sample windows are not shifted by wall-clock changes.
     */
    private data class TimedFix(val location: Location, val receivedAt: Long)

    private var gnssCallback: GnssStatus.Callback? = null

    val rawGpsAccuracy: Float get() = locationAccuracy
    val satelliteCountForDisplay: Int get() = satelliteCount
    val enhancedLocation: Location? get() = currentLocation

    val goodHistorySize: Int get() = recentSamples(saveWindowMs, true).size

    /**
     * Prefers a mean of at least five samples if its accuracy is 22 m or better, then retries with
     * a three-sample minimum and a 28 m limit, which covers three or four samples and also five or
     * more whose mean lands between 22 and 28 m. Example: five fixes at 10 m with 4 m scatter give
     * max(4.6, 4.5, 3) = 4.6 m, returned at once; otherwise the enhanced location is used.
     */
    val locationForSaving: Location?
        get() {
            val samples = recentSamples(saveWindowMs, true)
            weightedMeanLocation(samples, minSamples = 5)?.let { mean ->
                if (mean.accuracy <= 22f) return mean
            }
            weightedMeanLocation(recentSamples(saveWindowMs, true), minSamples = 3)?.let { mean ->
                if (mean.accuracy <= 28f) return mean
            }
            return enhancedLocation
        }

    fun startLocationUpdates() {
        // Returning here leaves locationManager uninitialized, which stopLocationUpdates checks
        // before touching it.
        if (!hasLocationPermission()) {
            Log.e("EnhancedLocationService", "Нет разрешения на местоположение")
            return
        }

        locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Clearing history and filter state keeps samples from an earlier session out of the new
        // averages and jump checks.
        locationHistory.clear()
        kalmanFilter.reset()
        lastGpsFixTime = 0L
        lastFixSource = null

        try {
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                locationUpdateInterval,
                minUpdateDistance,
                this
            )

            // Network updates are requested only when that provider is enabled, at a coarser 2 s
            // and 10 m.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    2000L,
                    10f,
                    this
                )
            }

            // Must follow the locationManager assignment, since registration goes through it.
            registerGnssStatus()

            // The seed picks the more accurate fresh last-known fix but bypasses acceptFix, so it
            // adds no history, touches no filter and fires no callback.
            val lastGps = freshOrNull(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
            val lastNet = freshOrNull(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER))
            currentLocation = getBestLocation(lastGps, lastNet)

            // Runs after the seed, so the fused last-location result only applies if no seed was
            // found.
            tryStartFusedLocationUpdates()

            startGpsQualityMonitoring()

        } catch (e: SecurityException) {
            Log.e("EnhancedLocationService", "SecurityException", e)
        } catch (e: Exception) {
            Log.e("EnhancedLocationService", "Ошибка запуска обновлений", e)
        }
    }

    /**
     * Age comes from elapsedRealtimeNanos, independent of wall clock; a negative age (timestamp
     * ahead of now) is rejected like a stale one. Example: a fix 90 s old is kept, one 150 s old
     * gives null.
     */
    private fun freshOrNull(location: Location?): Location? {
        if (location == null) return null
        val ageMs = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000
        if (ageMs < 0 || ageMs > maxLastKnownAgeMs) return null
        return location
    }

    private fun registerGnssStatus() {
        // Unregistering first keeps repeated starts from stacking callbacks.
        unregisterGnssStatus()
        val callback = object : GnssStatus.Callback() {
            override fun onSatelliteStatusChanged(status: GnssStatus) {
                var used = 0
                for (i in 0 until status.satelliteCount) {
                    if (status.usedInFix(i)) used++
                }
                // satelliteCount counts all reported satellites, usedSatellites only those used in
                // the fix; onStopped zeroes both.
                satelliteCount = status.satelliteCount
                usedSatellites = used
            }

            override fun onStopped() {
                satelliteCount = 0
                usedSatellites = 0
            }
        }
        try {
            // The callback is stored only when registration succeeds, so unregisterGnssStatus
            // touches only a registered one.
            if (locationManager.registerGnssStatusCallback(callback, gpsMonitorHandler)) {
                gnssCallback = callback
            }
        } catch (e: Exception) {
            Log.w("EnhancedLocationService", "GnssStatus недоступен", e)
        }
    }

    private fun unregisterGnssStatus() {
        val callback = gnssCallback ?: return
        try {
            locationManager.unregisterGnssStatusCallback(callback)
        } catch (e: Exception) {
            Log.w("EnhancedLocationService", "GnssStatus: остановка", e)
        }
        gnssCallback = null
    }

    /**
     * Fused Location Provider — дополнительный источник координат.
     * Без Play Services не запускается, остаются только GPS и сеть.
     */
    private fun tryStartFusedLocationUpdates() {
        val availability = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(appContext)
        if (availability != ConnectionResult.SUCCESS) {
            Log.i("EnhancedLocationService", "Play Services недоступны ($availability) — только GPS/сеть")
            return
        }

        // Drops any earlier fused request so a restart keeps only one callback registered.
        stopFusedLocationUpdatesInternal()

        val client = LocationServices.getFusedLocationProviderClient(appContext)
        fusedClient = client

        // High-accuracy request at one second, accepting updates as often as every 500 ms and
        // batched delivery up to 3 s late.
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            locationUpdateInterval
        ).setMinUpdateIntervalMillis(500L)
            .setMaxUpdateDelayMillis(3_000L)
            .build()

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val loc = result.lastLocation ?: return
                handleFusedLocation(loc)
            }
        }
        fusedCallback = callback

        try {
            client.requestLocationUpdates(request, callback, Looper.getMainLooper())
            // Seeds from the fused last location only if it is fresh, within the 30 m limit and
            // nothing was known yet when the result arrives.
            client.lastLocation.addOnSuccessListener { loc ->
                val fresh = freshOrNull(loc) ?: return@addOnSuccessListener
                if (fresh.hasAccuracy() && fresh.accuracy <= maxAccuracyToUseMeters &&
                    currentLocation == null
                ) {
                    currentLocation = fresh
                    lastFixSource = FixSource.FUSED
                    onLocationChanged?.invoke(fresh)
                }
            }
            Log.i("EnhancedLocationService", "Fused Location включён (дополнительно к GPS)")
        } catch (e: SecurityException) {
            Log.e("EnhancedLocationService", "Fused: нет разрешения", e)
            // Clearing both fields makes isFusedLocationActive report false after a failed start.
            fusedClient = null
            fusedCallback = null
        } catch (e: Exception) {
            Log.e("EnhancedLocationService", "Fused: ошибка запуска", e)
            fusedClient = null
            fusedCallback = null
        }
    }

    private fun stopFusedLocationUpdatesInternal() {
        // Returns early when fused updates were never started; both fields are cleared afterward.
        val callback = fusedCallback ?: return
        try {
            fusedClient?.removeLocationUpdates(callback)
        } catch (e: Exception) {
            Log.w("EnhancedLocationService", "Fused: остановка", e)
        }
        fusedCallback = null
        fusedClient = null
    }

    /**
     * Fused fixes pass the same 30 m gate but do not update locationAccuracy or lastGpsFixTime, so
     * they neither hold back network fixes nor count toward hasFix.
     */
    private fun handleFusedLocation(location: Location) {
        if (!location.hasAccuracy() || location.accuracy > maxAccuracyToUseMeters) return
        acceptFix(location, FixSource.FUSED)
        Log.d("EnhancedGPS", "Fused: ${location.accuracy}м")
    }

    override fun onLocationChanged(location: Location) {
        // Fixes from any other provider are ignored.
        when (location.provider) {
            LocationManager.GPS_PROVIDER -> handleGpsLocation(location)
            LocationManager.NETWORK_PROVIDER -> handleNetworkLocation(location)
        }
    }

    private fun startGpsQualityMonitoring() {
        // Removing first stops a second start from running two polling loops.
        stopGpsQualityMonitoring()
        gpsMonitorHandler.postDelayed(gpsQualityMonitor, 3_000)
    }

    private fun stopGpsQualityMonitoring() {
        gpsMonitorHandler.removeCallbacks(gpsQualityMonitor)
    }

    private fun handleGpsLocation(location: Location) {
        if (location.hasAccuracy()) {
            // The raw accuracy is recorded before the gate, so status shows it even when the fix
            // is rejected.
            locationAccuracy = location.accuracy
        }

        // Rejected fixes still refresh status so listeners see the current raw accuracy and
        // satellite counts.
        if (!location.hasAccuracy() || location.accuracy > maxAccuracyToUseMeters) {
            updateGpsStatus()
            return
        }

        lastGpsFixTime = System.currentTimeMillis()
        acceptFix(location, FixSource.GPS)
        Log.d("EnhancedGPS", "GPS: ${location.accuracy}м, спутники: $usedSatellites/$satelliteCount")
    }

    private fun acceptFix(location: Location, source: FixSource) {
        lastFixSource = source
        // The raw fix enters history before enhancement, so it is part of the averaging window it
        // is blended with.
        addToHistory(location)
        val enhanced = enhanceLocation(location)
        currentLocation = enhanced
        onLocationChanged?.invoke(enhanced)
        updateGpsStatus()
    }

    private fun handleNetworkLocation(location: Location) {
        // Network fixes are ignored for 45 s after an accepted GPS fix and while the current
        // location reports 40 m or better. Example: GPS 50 s ago, current 60 m, network 80 m gives
        // acceptance; network 150 m is dropped by the 120 m limit.
        if (lastGpsFixTime != 0L) {
            val timeSinceGps = System.currentTimeMillis() - lastGpsFixTime
            if (timeSinceGps <= 45_000) return
        }

        val existing = currentLocation
        if (existing != null && existing.hasAccuracy() && existing.accuracy <= 40f) {
            return
        }

        if (!location.hasAccuracy() || location.accuracy > 120f) return

        // Network fixes replace the position directly, skipping history and the Kalman filter.
        currentLocation = location
        lastFixSource = FixSource.NETWORK
        onLocationChanged?.invoke(location)
        updateGpsStatus()
    }

    private fun isMoving(location: Location): Boolean {
        // A fix without speed counts as stationary.
        return location.hasSpeed() && location.speed > movingSpeedMps
    }

    /**
     * The Kalman result is blended with a weighted mean of stationary samples from the last 8 s
     * when at least four exist; six or more give the mean a weight of 0.62, fewer give 0.5.
     */
    private fun enhanceLocation(location: Location): Location {
        var enhanced = applyKalmanFilter(location)

        if (!isMoving(location)) {
            val samples = recentSamples(enhanceWindowMs, excludeMoving = true)
            val mean = weightedMeanLocation(samples, minSamples = 4)
            if (mean != null && samples.size >= 6) {
                enhanced = blendLocations(mean, enhanced, weightMean = 0.62)
            } else if (mean != null) {
                enhanced = blendLocations(mean, enhanced, weightMean = 0.5)
            }
        }

        return enhanced
    }

    /**
     * Filters history by age, accuracy limit and optionally motion, returning the raw fixes in
     * arrival order.
     */
    private fun recentSamples(windowMs: Long, excludeMoving: Boolean): List<Location> {
        val now = SystemClock.elapsedRealtime()
        return locationHistory
            .filter { now - it.receivedAt <= windowMs }
            .map { it.location }
            .filter { it.hasAccuracy() && it.accuracy <= maxAccuracyToUseMeters }
            .filter { !excludeMoving || !isMoving(it) }
    }

    /**
     * Weights are 1/r² with r floored at 1 m. Example: fixes at 5 m and 10 m weigh 0.04 and 0.01,
     * so the better one counts four times as much. Latitude and longitude are averaged directly.
     * An empty list with minSamples at most zero ends at the sumW check with null.
     */
    private fun weightedMeanLocation(samples: List<Location>, minSamples: Int): Location? {
        if (samples.size < minSamples) return null

        var sumW = 0.0
        var latSum = 0.0
        var lonSum = 0.0
        for (loc in samples) {
            val r = loc.accuracy.coerceAtLeast(1f).toDouble()
            val w = 1.0 / (r * r)
            sumW += w
            latSum += loc.latitude * w
            lonSum += loc.longitude * w
        }
        if (sumW <= 0.0) return null

        val meanLat = latSum / sumW
        val meanLon = lonSum / sumW

        // Средний разброс точек вокруг взвешенного центра (метры)
        var scatterSum = 0.0
        for (loc in samples) {
            val d = FloatArray(1)
            Location.distanceBetween(meanLat, meanLon, loc.latitude, loc.longitude, d)
            scatterSum += d[0].toDouble()
        }
        val scatterM = (scatterSum / samples.size).toFloat()
        val avgAccuracy = samples.map { it.accuracy }.average().toFloat()
        // Reported accuracy is the largest of 1.15 times mean scatter, 0.45 times mean accuracy
        // and 3 m. Example: mean accuracy 10 m, scatter 2 m gives max(2.3, 4.5, 3) = 4.5 m.
        val meanAccuracy = max(scatterM * 1.15f, max(avgAccuracy * 0.45f, 3f))

        return Location("weighted").apply {
            latitude = meanLat
            longitude = meanLon
            accuracy = meanAccuracy
            time = System.currentTimeMillis()
        }
    }

    /**
     * Linear interpolation on latitude and longitude with a equal to weightMean clamped to 0..1;
     * accuracy takes the worse of the two.
     */
    private fun blendLocations(a: Location, b: Location, weightMean: Double): Location {
        val w = weightMean.coerceIn(0.0, 1.0)
        return Location("fused").apply {
            latitude = a.latitude * w + b.latitude * (1.0 - w)
            longitude = a.longitude * w + b.longitude * (1.0 - w)
            accuracy = max(a.accuracy, b.accuracy)
            time = System.currentTimeMillis()
        }
    }

    private fun applyKalmanFilter(location: Location): Location {
        val nowMs = SystemClock.elapsedRealtime()
        val measurementAccuracy = location.accuracy.toDouble().coerceAtLeast(1.0)

        // The first fix only initializes the filter and is returned unchanged.
        if (!kalmanFilter.isInitialized()) {
            kalmanFilter.initialize(location.latitude, location.longitude, measurementAccuracy, nowMs)
            return location
        }

        val d = FloatArray(1)
        Location.distanceBetween(
            kalmanFilter.lat, kalmanFilter.lon,
            location.latitude, location.longitude, d
        )
        // Variance is added to the squared accuracy, so the gate treats it as square metres.
        // Example: variance 25, accuracy 10 gives sqrt(125) about 11.2, so only jumps over max(30,
        // 44.7) = 44.7 m reset the filter to the new fix.
        val predictedError = sqrt(kalmanFilter.variance + measurementAccuracy * measurementAccuracy)
        if (d[0] > max(30.0, predictedError * 4)) {
            kalmanFilter.initialize(location.latitude, location.longitude, measurementAccuracy, nowMs)
            return location
        }

        val (kalmanLat, kalmanLon) = kalmanFilter.update(
            location.latitude, location.longitude, measurementAccuracy, nowMs
        )
        // The result keeps the provider and speed, floors accuracy at 3 m and uses wall-clock
        // time.
        return Location(location.provider).apply {
            latitude = kalmanLat
            longitude = kalmanLon
            accuracy = location.accuracy.coerceAtLeast(3f)
            time = System.currentTimeMillis()
            if (location.hasSpeed()) speed = location.speed
        }
    }

    private fun addToHistory(location: Location) {
        locationHistory.add(TimedFix(location, SystemClock.elapsedRealtime()))
        if (locationHistory.size > maxHistorySize) {
            locationHistory.removeAt(0)
        }
    }

    /**
     * hasFix needs a current location and an accepted GPS fix within 10 s; accuracy reports raw
     * GPS, while isAccurate judges the enhanced location against 12 m.
     */
    private fun updateGpsStatus() {
        val status = GpsStatusInfo(
            hasFix = currentLocation != null && System.currentTimeMillis() - lastGpsFixTime < 10_000,
            accuracy = locationAccuracy,
            satelliteCount = satelliteCount,
            usedSatellites = usedSatellites,
            isAccurate = currentLocation?.let { it.hasAccuracy() && it.accuracy <= goodAccuracyMeters } ?: false,
            lastUpdate = lastGpsFixTime
        )
        onGpsStatusChanged?.invoke(status)
    }

    /**
     * Takes the first non-null candidate and replaces it only with a later one that reports
     * accuracy and is strictly better.
     */
    private fun getBestLocation(vararg locations: Location?): Location? {
        var best: Location? = null
        for (loc in locations) {
            if (loc == null) continue
            if (best == null || (loc.hasAccuracy() && loc.accuracy < best.accuracy)) best = loc
        }
        return best
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    fun stopLocationUpdates() {
        // Polling and fused updates stop even when start returned early; the platform parts need
        // the initialized manager.
        stopGpsQualityMonitoring()
        stopFusedLocationUpdatesInternal()
        try {
            if (::locationManager.isInitialized) {
                unregisterGnssStatus()
                locationManager.removeUpdates(this)
            }
        } catch (e: Exception) {
            Log.e("EnhancedLocationService", "Ошибка остановки обновлений", e)
        }
    }

    fun hasLocationPermission(): Boolean {
        // Only fine location permission is checked; coarse alone returns false.
        return ContextCompat.checkSelfPermission(
            appContext, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * True from a successful fused start until stopFusedLocationUpdatesInternal.
     */
    val isFusedLocationActive: Boolean get() = fusedCallback != null

    /**
     * Returns 0 when no location is known, so callers check enhancedLocation first.
     */
    fun calculateDistance(target: MushroomPoint): Float {
        // Distance is in metres along the WGS84 ellipsoid via distanceBetween.
        val current = enhancedLocation ?: return 0f
        val results = FloatArray(1)
        Location.distanceBetween(
            current.latitude, current.longitude,
            target.latitude, target.longitude, results
        )
        return results[0]
    }

    /**
     * Initial great-circle bearing in degrees clockwise from north; atan2 gives -180..180 and the
     * shift maps, for example, -90 to 270. With no location it returns 0, the same as due north.
     */
    fun calculateBearing(target: MushroomPoint): Float {
        val current = enhancedLocation ?: return 0f
        val lat1 = Math.toRadians(current.latitude)
        val lon1 = Math.toRadians(current.longitude)
        val lat2 = Math.toRadians(target.latitude)
        val lon2 = Math.toRadians(target.longitude)

        val dLon = lon2 - lon1
        val y = Math.sin(dLon) * Math.cos(lat2)
        val x = Math.cos(lat1) * Math.sin(lat2) -
                Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)

        var bearing = Math.toDegrees(Math.atan2(y, x)).toFloat()
        bearing = (bearing + 360) % 360
        return bearing
    }
}
