package com.brilevik

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.brilevik.databinding.DialogGpsStatusBinding

/** Dialog with the state of the location providers, satellites and accuracy. */
class GpsStatusChecker(private val activity: Activity) {

    private val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Filled only by the GNSS callback. Both stay at their last values, or 0, until a satellite
     * report arrives.
     */
    private var visibleSatellites = 0
    private var usedSatellites = 0

    fun showGpsStatusDialog() {
        val binding = DialogGpsStatusBinding.inflate(activity.layoutInflater)
        val dialog = appDialog(activity)
            .setTitle(activity.getString(R.string.gps_status_title))
            .setView(binding.root)
            .create()

        // Each satellite report updates both counts and redraws the dialog on the main looper
        // passed below.
        val callback = object : GnssStatus.Callback() {
            override fun onSatelliteStatusChanged(status: GnssStatus) {
                visibleSatellites = status.satelliteCount
                usedSatellites = (0 until status.satelliteCount).count { status.usedInFix(it) }
                fill(binding)
            }
        }
        // Without location permission the dialog still opens, but the satellite counts are never
        // updated.
        try {
            locationManager.registerGnssStatusCallback(callback, Handler(Looper.getMainLooper()))
        } catch (e: SecurityException) {
            Log.w("GpsStatusChecker", "No permission for satellite status", e)
        }
        // The callback lives only as long as the dialog.
        dialog.setOnDismissListener { locationManager.unregisterGnssStatusCallback(callback) }

        // Refresh rereads the providers and the last fix. Satellite counts change only through the
        // callback.
        binding.btnRefresh.setOnClickListener { fill(binding) }
        binding.btnOpenSettings.setOnClickListener {
            activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
        binding.btnClose.setOnClickListener { dialog.dismiss() }

        fill(binding)
        dialog.show()
    }

    /**
     * Null both without permission and when GPS has no cached fix.
     */
    private fun lastGpsLocation(): Location? = try {
        locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
    } catch (e: SecurityException) {
        null
    }

    private fun fill(binding: DialogGpsStatusBinding) {
        val gpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkOn = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // isLocationEnabled exists from Android P. Before that, location counts as on when either
        // provider is on.
        val locationOn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) locationManager.isLocationEnabled else gpsOn || networkOn
        val location = lastGpsLocation()

        fun onOff(on: Boolean) = activity.getString(if (on) R.string.gps_status_on else R.string.gps_status_off)
        fun meters(value: Float?) =
            value?.let { activity.getString(R.string.track_m, it.toInt()) } ?: activity.getString(R.string.gps_status_no_data)

        binding.tvGpsProvider.text = activity.getString(R.string.gps_status_provider, onOff(gpsOn))
        binding.tvNetworkProvider.text = activity.getString(R.string.gps_status_network, onOff(networkOn))
        binding.tvLocationMode.text = activity.getString(R.string.gps_status_mode, onOff(locationOn))
        binding.tvSatellites.text = activity.getString(R.string.gps_status_satellites, usedSatellites, visibleSatellites)
        // At least 1, so the bar keeps a valid maximum with no satellites in view; 0 of 0 shows
        // empty.
        binding.progressSatellites.max = maxOf(visibleSatellites, 1)
        binding.progressSatellites.progress = usedSatellites
        binding.tvSatelliteQuality.text = activity.getString(
            R.string.gps_status_quality,
            activity.getString(
                when {
                    // 8 or more satellites used in the fix rate good, 4 to 7 fair, and fewer poor.
                    usedSatellites >= 8 -> R.string.gps_status_good
                    usedSatellites >= 4 -> R.string.gps_status_fair
                    else -> R.string.gps_status_poor
                }
            )
        )
        // Null when there is no fix or it carries no accuracy. meters() then shows the no-data
        // text.
        val horizontal = location?.takeIf { it.hasAccuracy() }?.accuracy
        val vertical = location?.takeIf { it.hasVerticalAccuracy() }?.verticalAccuracyMeters
        binding.tvAccuracy.text = activity.getString(R.string.gps_status_accuracy, meters(horizontal))
        binding.tvHorizontalAccuracy.text = activity.getString(R.string.gps_status_horizontal, meters(horizontal))
        binding.tvVerticalAccuracy.text = activity.getString(R.string.gps_status_vertical, meters(vertical))

        // Accurate means GPS on and a horizontal accuracy of 12 m or better. For example, 15 m
        // only counts as a fix available.
        val good = gpsOn && horizontal != null && horizontal <= 12f
        binding.tvOverallStatus.text = activity.getString(
            when {
                !gpsOn -> R.string.gps_disabled
                good -> R.string.gps_accurate
                horizontal != null -> R.string.gps_fix_available
                else -> R.string.gps_no_fix
            }
        )
        // Without an accurate fix, the same sky hint is shown whether or not any fix exists.
        binding.tvRecommendation.text = activity.getString(
            when {
                !gpsOn -> R.string.gps_status_hint_off
                good -> R.string.gps_status_hint_ok
                else -> R.string.gps_status_hint_sky
            }
        )
    }
}
