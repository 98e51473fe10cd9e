package expo.modules.gaodemap.modules

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.CoordinateConverter
import com.amap.api.location.DPoint
import expo.modules.kotlin.Promise

/**
 * Drives one AMapLocationClient with its option. Every location, and every compass heading while
 * heading updates run, goes to the callback set by [setOnLocationUpdate]. A one-shot request uses
 * the same client and settles with its next location, stopping it again unless [start] runs it.
 */
class LocationManager(private val context: Context) {
    private val option = AMapLocationClientOption()
    private val client = AMapLocationClient(context)
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private var onLocationUpdate: ((Map<String, Any?>) -> Unit)? = null
    private var started = false
    private val pendingPromises = mutableListOf<Promise>()

    private val headingListener = object : SensorEventListener {
        private val rotation = FloatArray(9)
        private val orientation = FloatArray(3)

        override fun onSensorChanged(event: SensorEvent) {
            SensorManager.getRotationMatrixFromVector(rotation, event.values)
            SensorManager.getOrientation(rotation, orientation)
            // The azimuth runs from -180 to 180 degrees; JS gets 0 to 360 clockwise from north.
            val heading = (Math.toDegrees(orientation[0].toDouble()) + 360) % 360
            onLocationUpdate?.invoke(mapOf("heading" to heading))
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    init {
        client.setLocationOption(option)
        client.setLocationListener { location ->
            val promises = pendingPromises.toList()
            pendingPromises.clear()
            // A one-shot option makes the SDK stop itself after this fix.
            if (option.isOnceLocation) started = false
            if (!started) client.stopLocation()
            if (location?.errorCode == 0) {
                val map = toMap(location)
                onLocationUpdate?.invoke(map)
                promises.forEach { it.resolve(map) }
            } else {
                Log.w(TAG, "定位失败: ${location?.errorCode} ${location?.errorInfo}")
                promises.forEach { it.reject("${location?.errorCode}", location?.errorInfo, null) }
            }
        }
    }

    fun setOnLocationUpdate(callback: (Map<String, Any?>) -> Unit) {
        onLocationUpdate = callback
    }

    fun start() {
        client.startLocation()
        started = true
    }

    fun stop() {
        client.stopLocation()
        started = false
    }

    // The client's own isStarted() stays true after stopLocation(), so the state is kept here.
    fun isStarted(): Boolean = started

    fun getCurrentLocation(promise: Promise) {
        pendingPromises += promise
        if (!started) client.startLocation()
    }

    /**
     * Converts to GCJ-02. [coordType] indexes CoordinateConverter.CoordType: 0 BAIDU, 1 MAPBAR,
     * 2 MAPABC, 3 SOSOMAP, 4 ALIYUN, 5 GOOGLE, 6 GPS.
     */
    fun coordinateConvert(params: Map<String, Any?>, coordType: Int, promise: Promise) {
        try {
            val point = CoordinateConverter(context)
                .from(CoordinateConverter.CoordType.values()[coordType])
                .coord(DPoint(params["latitude"] as Double, params["longitude"] as Double))
                .convert()
            promise.resolve(mapOf("latitude" to point.latitude, "longitude" to point.longitude))
        } catch (e: Exception) {
            promise.reject("CONVERT_FAILED", e.message, e)
        }
    }

    fun setLocatingWithReGeocode(withReGeocode: Boolean) = updateOption { setNeedAddress(withReGeocode) }

    /** [mode] indexes AMapLocationMode: 0 Battery_Saving, 1 Device_Sensors, 2 Hight_Accuracy. */
    fun setLocationMode(mode: Int) = updateOption {
        setLocationMode(AMapLocationClientOption.AMapLocationMode.values()[mode])
    }

    fun setInterval(interval: Int) = updateOption { setInterval(interval.toLong()) }

    fun setOnceLocation(once: Boolean) = updateOption { setOnceLocation(once) }

    fun setSensorEnable(enable: Boolean) = updateOption { setSensorEnable(enable) }

    fun setWifiScan(wifiScan: Boolean) = updateOption { setWifiScan(wifiScan) }

    fun setGpsFirst(gpsFirst: Boolean) = updateOption { setGpsFirst(gpsFirst) }

    fun setOnceLocationLatest(onceLatest: Boolean) = updateOption { setOnceLocationLatest(onceLatest) }

    /** [language] names a GeoLanguage: DEFAULT, ZH or EN. */
    fun setGeoLanguage(language: String) = updateOption {
        setGeoLanguage(AMapLocationClientOption.GeoLanguage.valueOf(language))
    }

    fun setLocationCacheEnable(enable: Boolean) = updateOption { setLocationCacheEnable(enable) }

    fun setHttpTimeOut(timeout: Int) = updateOption { setHttpTimeOut(timeout.toLong()) }

    fun setDesiredAccuracy(accuracy: Int) = logUnsupported("desiredAccuracy")

    fun setLocationTimeout(timeout: Int) = logUnsupported("locationTimeout")

    fun setReGeocodeTimeout(timeout: Int) = logUnsupported("reGeocodeTimeout")

    fun setDistanceFilter(filter: Double) = updateOption { setDeviceModeDistanceFilter(filter.toFloat()) }

    fun setPausesLocationUpdatesAutomatically(pause: Boolean) = logUnsupported("pausesLocationUpdatesAutomatically")

    /** Background location runs as a foreground service, shown by a notification. */
    fun setAllowsBackgroundLocationUpdates(allow: Boolean) {
        if (!allow) return client.disableBackgroundLocation(true)
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW).setName("定位").build()
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(context.applicationInfo.loadLabel(context.packageManager))
            .setContentText("正在后台定位")
            .build()
        client.enableBackgroundLocation(NOTIFICATION_ID, notification)
    }

    /** [protocol] indexes AMapLocationProtocol: 0 HTTP, 1 HTTPS; it applies to every client. */
    fun setLocationProtocol(protocol: Int) {
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.values()[protocol])
    }

    fun startUpdatingHeading() {
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        if (sensor == null) {
            Log.w(TAG, "设备没有旋转矢量传感器，无法获取方向")
            return
        }
        sensorManager.registerListener(headingListener, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    fun stopUpdatingHeading() {
        sensorManager.unregisterListener(headingListener)
    }

    fun destroy() {
        stop()
        stopUpdatingHeading()
        onLocationUpdate = null
        client.onDestroy()
    }

    private fun updateOption(change: AMapLocationClientOption.() -> Unit) {
        option.change()
        client.setLocationOption(option)
    }

    private fun logUnsupported(name: String) {
        Log.i(TAG, "$name 在 Android 上没有对应的定位选项，已忽略")
    }

    private fun toMap(location: AMapLocation): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>(
            "latitude" to location.latitude,
            "longitude" to location.longitude,
            "accuracy" to location.accuracy
        )
        if (option.isNeedAddress) {
            map += mapOf(
                "address" to location.address,
                "country" to location.country,
                "province" to location.province,
                "city" to location.city,
                "district" to location.district,
                "street" to location.street,
                "streetNumber" to location.streetNum
            )
        }
        return map
    }

    private companion object {
        const val TAG = "ExpoGaodeMap"
        const val CHANNEL_ID = "expo_gaode_map_location"
        const val NOTIFICATION_ID = 2001
    }
}
