package expo.modules.gaodemap.modules

import android.content.Context
import expo.modules.kotlin.Promise

class LocationManager(private val context: Context) {
    fun setOnLocationUpdate(callback: (Map<String, Any?>) -> Unit): Unit = TODO()
    fun start(): Unit = TODO()
    fun stop(): Unit = TODO()
    fun isStarted(): Boolean = TODO()
    fun getCurrentLocation(promise: Promise): Unit = TODO()
    fun coordinateConvert(params: Map<String, Any?>, coordType: Int, promise: Promise): Unit = TODO()
    fun setLocatingWithReGeocode(withReGeocode: Boolean): Unit = TODO()
    fun setLocationMode(mode: Int): Unit = TODO()
    fun setInterval(interval: Int): Unit = TODO()
    fun setOnceLocation(once: Boolean): Unit = TODO()
    fun setSensorEnable(enable: Boolean): Unit = TODO()
    fun setWifiScan(wifiScan: Boolean): Unit = TODO()
    fun setGpsFirst(gpsFirst: Boolean): Unit = TODO()
    fun setOnceLocationLatest(onceLatest: Boolean): Unit = TODO()
    fun setGeoLanguage(language: String): Unit = TODO()
    fun setLocationCacheEnable(enable: Boolean): Unit = TODO()
    fun setHttpTimeOut(timeout: Int): Unit = TODO()
    fun setDesiredAccuracy(accuracy: Int): Unit = TODO()
    fun setLocationTimeout(timeout: Int): Unit = TODO()
    fun setReGeocodeTimeout(timeout: Int): Unit = TODO()
    fun setDistanceFilter(filter: Double): Unit = TODO()
    fun setPausesLocationUpdatesAutomatically(pause: Boolean): Unit = TODO()
    fun setAllowsBackgroundLocationUpdates(allow: Boolean): Unit = TODO()
    fun setLocationProtocol(protocol: Int): Unit = TODO()
    fun startUpdatingHeading(): Unit = TODO()
    fun stopUpdatingHeading(): Unit = TODO()
    fun destroy(): Unit = TODO()
}
