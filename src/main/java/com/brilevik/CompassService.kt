/*
 * Produces a smoothed compass heading from accelerometer and magnetometer readings. Each sensor
 * event stores the latest vector and recomputes orientation, which feeds an exponential filter.
 * getCurrentAzimuth shifts the filtered value by a magnetic declination taken once from the first
 * location passed to updateDeclination. startCompass must run first to obtain the sensor manager
 * and register the listener, and stopCompass unregisters it.
 */
package com.brilevik

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location

class CompassService(private val context: Context) : SensorEventListener {
    
    private lateinit var sensorManager: SensorManager
    /**
     * Both vectors start at zero, and getRotationMatrix returns false until each sensor has
     * reported, so orientation is left unchanged until then.
     */
    private var accelerometerReading = FloatArray(3)
    private var magnetometerReading = FloatArray(3)
    
    private var currentAzimuth: Float = 0f
    /**
     * Kept in 0..360 degrees; this filtered value, not the raw one, is what the getter reports.
     */
    private var smoothAzimuth: Float = 0f
    private var declination: Float = 0f
    /**
     * Set on the first updateDeclination call, so later locations never change the correction.
     */
    private var hasDeclination: Boolean = false
    
    // Калибровка
    private var isCalibrated: Boolean = false
    
    /**
     * Base filter weight, so a small change moves the heading a tenth of the way toward the raw
     * reading on each event.
     */
    private val alpha = 0.1f // Коэффициент сглаживания
    
    // Матрица для калибровки
    private var calibrationMatrix = FloatArray(9)
    
    fun startCompass() {
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        
        // Регистрируем акселерометр и магнитометр
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.also { accelerometer ->
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME)
        }
        
        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)?.also { magnetometer ->
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME)
        }
        
        // Инициализируем матрицу калибровки
        calibrationMatrix = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
    }
    
    fun stopCompass() {
        try {
            if (::sensorManager.isInitialized) {
                sensorManager.unregisterListener(this)
            }
        } catch (_: Exception) {
        }
    }
    
    fun updateDeclination(location: Location) {
        if (!hasDeclination) {
            val geomagneticField = GeomagneticField(
                location.latitude.toFloat(),
                location.longitude.toFloat(),
                location.altitude.toFloat(),
                System.currentTimeMillis()
            )
            declination = geomagneticField.declination
            hasDeclination = true
        }
    }
    
    fun getCurrentAzimuth(): Float {
        // Adding 360 before the modulo keeps the result in 0..360 when the declination is
        // negative. For example, 5 + (-10) + 360 = 355.
        return (smoothAzimuth + declination + 360) % 360
    }
    
    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                System.arraycopy(event.values, 0, accelerometerReading, 0, accelerometerReading.size)
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                System.arraycopy(event.values, 0, magnetometerReading, 0, magnetometerReading.size)
            }
        }
        
        updateOrientation()
    }
    
    private fun updateOrientation() {
        val rotationMatrix = FloatArray(9)
        val inclinationMatrix = FloatArray(9)
        
        val success = SensorManager.getRotationMatrix(
            rotationMatrix,
            inclinationMatrix,
            accelerometerReading,
            magnetometerReading
        )
        
        if (success) {
            // Применяем калибровку если она включена
            if (isCalibrated) {
                val calibratedMatrix = FloatArray(9)
                // After calibrateCompass, the axes are remapped with X kept and Z taking the place
                // of Y before the heading is read.
                SensorManager.remapCoordinateSystem(
                    rotationMatrix,
                    SensorManager.AXIS_X,
                    SensorManager.AXIS_Z,
                    calibratedMatrix
                )
                System.arraycopy(calibratedMatrix, 0, rotationMatrix, 0, 9)
            }
            
            val orientation = FloatArray(3)
            SensorManager.getOrientation(rotationMatrix, orientation)
            
            // Получаем азимут в градусах
            val azimuthDegrees = Math.toDegrees(orientation[0].toDouble()).toFloat()
            
            // Сглаживаем значение
            val diff = azimuthDegrees - smoothAzimuth
            // Takes the shorter way round the circle. From a smoothed 350 to a raw 10, the diff of
            // -340 becomes +20, so the filter moves through north instead of sweeping back.
            val adjustedDiff = when {
                diff > 180 -> diff - 360
                diff < -180 -> diff + 360
                else -> diff
            }
            
            // Если изменение большое, сглаживание становится менее агрессивным
            val adaptiveAlpha = if (Math.abs(adjustedDiff) > 10) 0.3f else alpha
            
            smoothAzimuth += adaptiveAlpha * adjustedDiff
            // getOrientation gives the raw azimuth in -180..180 degrees, so the smoothed value is
            // wrapped back into 0..360 after each step.
            smoothAzimuth = (smoothAzimuth + 360) % 360
            
            currentAzimuth = azimuthDegrees
        }
    }
    
    fun calibrateCompass() {
        // Простая калибровка - можно расширить для более сложных алгоритмов
        isCalibrated = true
    }
    
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }
}
