/*
 * Records a named point either from the device's current position or from coordinates typed into a
 * dialog. While the screen is resumed, a main-thread handler reads the fix cached by
 * EnhancedLocationService once a second and shows the coordinates, accuracy and satellite counts.
 * Callbacks from the same service store the latest GPS status and count how many readings in a row
 * kept steady accuracy. savePoint checks that state against an accuracy threshold and a stability
 * count, then hands a MushroomPoint to PointManager and returns home on success. The service is
 * created in onCreateView, before onResume starts updates, and its callbacks are cleared in
 * onDestroyView.
 */
package com.brilevik

import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import java.util.Locale

class AddPointFragment : Fragment() {
    
    /**
     * Created in onCreateView. onResume, onPause and the runnable assume it already exists, while
     * onDestroyView checks isInitialized before touching it.
     */
    private lateinit var locationService: EnhancedLocationService
    /**
     * Makes sure the precise-location prompt is requested at most once per fragment instance, not
     * on every resume.
     */
    private var permissionPrompted = false
    
    // Для обновления координат в реальном времени
    private val locationHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself after each pass, so the single post in onResume starts a loop that runs
     * until removeCallbacks in onPause or onDestroyView. The isAdded check ends a pass that fires
     * after the fragment is detached.
     */
    private val locationUpdateRunnable = object : Runnable {
        override fun run() {
            if (!isAdded) return
            getCurrentLocation()
            locationHandler.postDelayed(this, 1000) // Обновляем каждую секунду
        }
    }
    
    // Для проверки стабильности точности
    private var bestAccuracyLocation: Location? = null
    /**
     * Starts far above any real accuracy, so the first reading (for example 8 m) differs by 991 m
     * and leaves the stability count at zero instead of counting as stable.
     */
    private var lastAccuracy = 999f
    private var accuracyStableCount = 0
    private val requiredStableCount = 3 // 3 чтения с одинаковой точностью = стабильно
    /**
     * The latest satellite summary from the service callback. The coordinate display reads it, and
     * savePoint uses it to choose the 20 m threshold.
     */
    private var lastGpsStatus: EnhancedLocationService.GpsStatusInfo? = null

    private fun openWebsite(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(requireContext(), R.string.cannot_open_website, Toast.LENGTH_SHORT).show()
        }
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_add_point, container, false)
        
        // Инициализируем улучшенный сервис геолокации
        locationService = EnhancedLocationService(requireContext())
        
        // Подписываемся на обновления статуса GPS
        locationService.onGpsStatusChanged = { gpsStatus ->
            lastGpsStatus = gpsStatus
        }
        
        // Подписываемся на обновления локации для отслеживания точности
        locationService.onLocationChanged = { location ->
            if (location.hasAccuracy()) {
                // Обновляем лучшую точность
                if (bestAccuracyLocation == null || location.accuracy < bestAccuracyLocation!!.accuracy) {
                    bestAccuracyLocation = location
                }
                
                // Проверяем стабильность точности
                val accuracyDiff = Math.abs(location.accuracy - lastAccuracy)
                if (accuracyDiff < 2f) { // Точность изменилась менее чем на 2 метра
                    accuracyStableCount++
                } else {
                    accuracyStableCount = 0
                }
                // Each reading is compared with the one just before it, not with the best one, so
                // a slow steady drift of under 2 m per reading still counts as stable.
                lastAccuracy = location.accuracy
            }
        }
        
        // Кнопка сохранения
        view.findViewById<ImageButton>(R.id.btn_save).setOnClickListener {
            savePoint()
        }
        
        // Кнопка возврата
        view.findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            (activity as MainActivity).navigateToHome()
        }

        // Saving from typed coordinates skips the GPS accuracy and stability checks in savePoint.
        view.findViewById<ImageButton>(R.id.btn_create_from_clipboard).setOnClickListener {
            showCreatePointFromClipboardDialog()
        }
        
        return view
    }

    /**
     * Updates start here and stop in onPause, so location tracking runs only while the screen is
     * resumed. The first display pass is posted at once rather than after a second.
     */
    override fun onResume() {
        super.onResume()
        if (!permissionPrompted) {
            permissionPrompted = true
            (activity as? MainActivity)?.ensurePreciseLocationPermission()
        }
        locationService.startLocationUpdates()
        locationHandler.post(locationUpdateRunnable)
    }

    override fun onPause() {
        super.onPause()
        locationService.stopLocationUpdates()
        locationHandler.removeCallbacks(locationUpdateRunnable)
    }

    /**
     * Detaches the service callbacks so they stop writing into this fragment's fields once its
     * view is gone. Removing the runnable again does no harm if onPause already did it.
     */
    override fun onDestroyView() {
        if (::locationService.isInitialized) {
            locationService.onGpsStatusChanged = null
            locationService.onLocationChanged = null
        }
        locationHandler.removeCallbacks(locationUpdateRunnable)
        super.onDestroyView()
    }

    /**
     * The positive button gets its own click listener inside the show listener, once the button
     * exists. This replaces the built-in handler, so the dialog stays open on each validation
     * failure and closes only after a successful save.
     */
    private fun showCreatePointFromClipboardDialog() {
        val ctx = requireContext()
        val dialogView = LayoutInflater.from(ctx).inflate(R.layout.dialog_create_point_from_clipboard, null)
        val nameEt = dialogView.findViewById<EditText>(R.id.et_dialog_point_name)
        val coordsEt = dialogView.findViewById<EditText>(R.id.et_dialog_coordinates)
        val dialog = appDialog(ctx)
            .setTitle(getString(R.string.create_point_from_clipboard_title))
            .setView(dialogView)
            .setPositiveButton(getString(R.string.save), null)
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
        // The theme attributes are resolved with resolveRefs set to true, so references are
        // followed to the final value. Its data field is then used directly as the colour of the
        // title and the buttons.
        val backgroundColor = TypedValue()
        ctx.theme.resolveAttribute(R.attr.ngFoneColor, backgroundColor, true)
        val primaryColor = TypedValue()
        ctx.theme.resolveAttribute(R.attr.colorPrimary, primaryColor, true)
        val textColor = TypedValue()
        ctx.theme.resolveAttribute(R.attr.ngTextColor, textColor, true)
        dialog.setOnShowListener {
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.setTextColor(textColor.data)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(primaryColor.data)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(primaryColor.data)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = nameEt.text.toString().trim()
                if (name.isEmpty()) {
                    Toast.makeText(ctx, getString(R.string.enter_point_name), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val coords = coordsEt.text.toString().trim()
                if (coords.isEmpty()) {
                    Toast.makeText(ctx, getString(R.string.coordinates_field_empty), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // A null result means the text could not be read as a latitude and longitude pair,
                // and the dialog stays open for correction.
                val parsed = CoordinateTextParser.parseLatLonFromClipboardText(coords)
                if (parsed == null) {
                    Toast.makeText(ctx, getString(R.string.clipboard_invalid_coordinates), Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
                val (lat, lon) = parsed
                val point = MushroomPoint(name = name, latitude = lat, longitude = lon)
                // On an error the dialog stays open and shows PointManager's message unchanged.
                when (val result = PointManager.savePoint(ctx, point)) {
                    is SavePointResult.Success -> {
                        dialog.dismiss()
                        Toast.makeText(ctx, getString(R.string.point_saved), Toast.LENGTH_SHORT).show()
                        (activity as MainActivity).navigateToHome()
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
     * Requests nothing itself. It only reads the fix the service has cached and writes it to the
     * text view. The view lookup is null-safe because a late pass can run after the view is gone,
     * and with no fix yet the waiting text is shown.
     */
    private fun getCurrentLocation() {
        val location = locationService.enhancedLocation
        val coordinatesView = view?.findViewById<TextView>(R.id.tv_coordinates)
        
        if (location != null) {
            val accuracyText = if (location.hasAccuracy()) {
                " (±${location.accuracy.toInt()}м)"
            } else ""
            
            // The satellite suffix appears only after at least one GPS status callback has
            // arrived.
            val satelliteText = lastGpsStatus?.let { status ->
                " 📡${status.usedSatellites}/${status.satelliteCount}"
            } ?: ""
            
            // Six decimal places is roughly 0.1 m of latitude, e.g. "55.751244, 37.618423 (±8м)
            // 📡7/12". Locale.US keeps the decimal point, so the comma only separates the pair.
            coordinatesView?.text = "${String.format(Locale.US, "%.6f", location.latitude)}, ${String.format(Locale.US, "%.6f", location.longitude)}$accuracyText$satelliteText"
        } else {
            coordinatesView?.text = "${getString(R.string.coordinates)}: ${getString(R.string.gps_waiting)}"
        }
    }
    
    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp * density).toInt()
    }
    
    /**
     * Checks in a fixed order: name and fix present, accuracy within the threshold, then stability
     * unless the service reports enough good history. Any failure shows a toast and returns
     * without changing state.
     */
    private fun savePoint() {
        val nameEt = view?.findViewById<EditText>(R.id.et_point_name)
        val name = nameEt?.text.toString()
        
        // Получаем локацию для сохранения
        val location = locationService.locationForSaving
        
        if (name.isNotEmpty() && location != null) {
            // Проверяем наличие хорошей истории точности
            val hasGoodHistory = locationService.goodHistorySize >= 5
            
            // Порог точности: 26м при хорошей истории, 20м при точном GPS, иначе 35м
            val maxAccuracy = when {
                // Good history is checked first, so it wins even when the GPS status is accurate.
                // For example, with six history entries and an accurate status, a 24 m fix passes
                // under the 26 m limit instead of failing the 20 m one.
                hasGoodHistory -> 26f
                lastGpsStatus?.isAccurate == true -> 20f 
                else -> 35f
            }
            
            // Location.accuracy returns 0 when the fix has no accuracy, so such a fix passes this
            // check.
            if (location.accuracy > maxAccuracy) {
                Toast.makeText(
                    requireContext(),
                    "${getString(R.string.gps_low_accuracy)} (${location.accuracy.toInt()}м). ${getString(R.string.gps_searching)}",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            
            // Если есть хорошая история точности - не требуем стабильности
            if (!hasGoodHistory && accuracyStableCount < requiredStableCount) {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.gps_low_accuracy),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            
            val point = MushroomPoint(
                name = name,
                latitude = location.latitude,
                longitude = location.longitude
            )
            
            when (val result = PointManager.savePoint(requireContext(), point)) {
                is SavePointResult.Success -> {
                    val accuracyInfo = if (location.hasAccuracy()) {
                        " Точность: ${location.accuracy.toInt()}м"
                    } else ""
                    Toast.makeText(requireContext(), getString(R.string.point_saved) + accuracyInfo, Toast.LENGTH_SHORT).show()
                    // Сбрасываем состояние для следующей точки
                    bestAccuracyLocation = null
                    accuracyStableCount = 0
                    (activity as MainActivity).navigateToHome()
                }
                is SavePointResult.Error -> {
                    Toast.makeText(requireContext(), "${getString(R.string.error)}: ${result.message}", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            // An empty name asks for the name; otherwise the fix is still missing.
            Toast.makeText(requireContext(), getString(if (name.isEmpty()) R.string.enter_point_name else R.string.wait_gps_fix), Toast.LENGTH_SHORT).show()
        }
    }
}
