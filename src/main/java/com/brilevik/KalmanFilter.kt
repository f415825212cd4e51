/*
 * Smooths a stream of position fixes with one Kalman variance shared by latitude and longitude:
 * initialize seeds the state from a first fix, each update grows the variance with elapsed time
 * and then blends the new fix by its accuracy, and reset returns to the uninitialized state.
 */
package com.brilevik

class KalmanFilter {

    var lat: Double = 0.0
        private set
    var lon: Double = 0.0
        private set
    var variance: Double = -1.0 // negative = not initialized
        private set
    private var lastTimeMs: Long = 0

    // Q: process noise – higher = filter responds faster to movement
    private val processSpeedMps = 3.0 // assume up to 3 m/s

    fun isInitialized() = variance >= 0

    fun initialize(initialLat: Double, initialLon: Double, initialAccuracy: Double, timeMs: Long) {
        this.lat = initialLat
        this.lon = initialLon
        this.variance = initialAccuracy * initialAccuracy
        this.lastTimeMs = timeMs
    }

    fun update(newLat: Double, newLon: Double, newAccuracy: Double, timeMs: Long): Pair<Double, Double> {
        // ── Predict ──────────────────────────────────────────────────────────
        val dtSec = maxOf(0L, timeMs - lastTimeMs) / 1000.0
        // Elapsed time is clamped at zero, so an out-of-order timestamp adds no noise and does not
        // move lastTimeMs back.
        if (dtSec > 0) {
            // Example: variance 100 (a 10 m fix) after 2 s becomes 100 + 2·9 = 118.
            variance += dtSec * (processSpeedMps * processSpeedMps)
            lastTimeMs = timeMs
        }

        // ── Update ───────────────────────────────────────────────────────────
        val r = newAccuracy * newAccuracy // measurement variance
        // With a new 10 m fix, r = 100 and gain = 118/218 ≈ 0.54, so the estimate moves about
        // halfway toward it.
        val gain = variance / (variance + r)
        lat += gain * (newLat - lat)
        lon += gain * (newLon - lon)
        variance *= (1.0 - gain)

        return Pair(lat, lon)
    }

    fun reset() {
        lat = 0.0
        lon = 0.0
        variance = -1.0
        lastTimeMs = 0
    }
}
