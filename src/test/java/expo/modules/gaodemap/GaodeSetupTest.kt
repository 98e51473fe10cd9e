/*
 * Calls ExpoGaodeMap's functions by name through a started React host, as JS does, and checks
 * privacy consent, SDK start-up, location fixes, heading and permissions. Emitted events are
 * recorded in order. Synchronous failures are read as CodedException codes and asynchronous
 * results as JsPromise values. Because the SDK handles fixes on its own threads, the helpers mix
 * real sleeps with looper idling.
 */
package expo.modules.gaodemap

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACCESS_NETWORK_STATE
import android.Manifest.permission.ACCESS_WIFI_STATE
import android.Manifest.permission.FOREGROUND_SERVICE
import android.Manifest.permission.FOREGROUND_SERVICE_LOCATION
import android.Manifest.permission.INTERNET
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager.GET_PERMISSIONS
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import com.amap.api.location.AMapLocationClient
import com.calrodor.mazeapp.MainActivity
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import expo.modules.gaodemap.modules.SDKInitializer
import expo.modules.kotlin.exception.CodedException
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** ExpoGaodeMap's privacy, SDK, location and permission functions, called by name as JS does. */
@RunWith(RobolectricTestRunner::class)
class GaodeSetupTest {
    /**
     * Set up in startApp. Grants, started intents and destroy all go through this one controller.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var host: ReactHost
    private val events = mutableListOf<Pair<String, Any?>>()
    /**
     * A getter, so it follows the host's context after a mid-test restart.
     */
    private val app get() = host.reactContext.applicationContext
    private val agreed = mapOf("hasShow" to true, "hasAgree" to true)

    @Before
    fun startApp() {
        host = (controller.setup().get().application as ReactApplication).reactHost
        host.reactContext.eventListener = { name, body -> events += name to body }
    }

    @After
    fun stopHost() = host.destroy()

    private fun call(name: String, vararg args: Any?) = host.call("ExpoGaodeMap", name, *args)

    private fun promise(name: String, vararg args: Any?) = call(name, *args) as ReactHost.JsPromise

    /**
     * Returns the CodedException code, or null when the call succeeds.
     */
    private fun codeOf(name: String, vararg args: Any?) =
        try { call(name, *args); null } catch (e: CodedException) { e.code }

    /**
     * Advances the paused main looper's clock by ms and runs everything due within that time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun grant(vararg permissions: String) = shadowOf(controller.get().application).grantPermissions(*permissions)

    // The SDK handles fixes on its own threads, so real time passes while the main looper idles.
    private fun waitFor(condition: () -> Boolean) {
        // Runs at most 60 rounds of a 50 ms sleep plus 50 ms idle, about 3 s each way. It returns
        // quietly if the condition never holds, and the caller's next assertion then decides.
        repeat(60) {
            if (condition()) return
            Thread.sleep(50)
            idle(50)
        }
    }

    private fun gpsFix() {
        // Waits until the SDK listens for GPS, lets 2 s of looper time pass, then feeds one fix
        // stamped with the current clocks.
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        waitFor { gps.locationUpdateListeners.isNotEmpty() }
        idle(2000)
        val before = locations().size
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 39.9
            longitude = 116.4
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Waits for one more onLocationUpdate event than before. After stop, where none comes,
        // this simply times out.
        waitFor { locations().size > before }
    }

    private fun locations() = events.filter { it.first == "onLocationUpdate" }.map { it.second as Map<*, *> }

    private fun assertConverted(location: Any?) {
        location as Map<*, *>
        // The reported values differ from the 39.9, 116.4 that was fed in, and must match the
        // fixed converted values within 1e-4.
        assertEquals(39.90139, location["latitude"] as Double, 1e-4)
        assertEquals(116.40624, location["longitude"] as Double, 1e-4)
    }

    private fun startWithGps() {
        grant(ACCESS_FINE_LOCATION)
        call("setPrivacyConfig", agreed)
        call("setLocationMode", 1) // Device_Sensors
    }

    @Test
    fun privacyGatesInitAndSurvivesANewModule() {
        // Without consent, initSDK fails with PRIVACY_NOT_AGREED, and once version 1 is agreed it
        // succeeds.
        assertEquals("PRIVACY_NOT_AGREED", codeOf("initSDK", emptyMap<String, Any?>()))
        call("setPrivacyConfig", agreed + ("privacyVersion" to "1"))
        call("initSDK", emptyMap<String, Any?>())
        assertTrue((call("getVersion") as String).isNotEmpty())
        assertFalse(call("isNativeSDKConfigured") as Boolean)
        // The module's memory forgets the consent (stored elsewhere); a new module restores it.
        SDKInitializer.resetPrivacyConsent(object : ContextWrapper(app) {
            override fun getSharedPreferences(name: String, mode: Int) = app.getSharedPreferences("other", mode)
        })
        host.destroy()
        // Restarting the host creates a new module, which reads back shown, contained, ready and
        // version 1.
        host.start(controller.get(), "main")
        val status = call("getPrivacyStatus") as Map<*, *>
        assertEquals(listOf(true, true, true, "1"), listOf("hasShow", "hasContainsPrivacy", "isReady", "privacyVersion").map(status::get))
    }

    @Test
    fun consentIsLostByANewVersionOrAResetAndAKeyNeedsItToo() {
        call("setPrivacyConfig", agreed + ("privacyVersion" to "1"))
        // A new policy version drops the consent given for version 1.
        call("setPrivacyVersion", "2")
        assertEquals("PRIVACY_NOT_AGREED", codeOf("initSDK", emptyMap<String, Any?>()))
        call("setPrivacyConfig", agreed)
        call("initSDK", emptyMap<String, Any?>())
        // After a reset, even a call carrying androidKey is refused, and hasAgree reads false.
        call("resetPrivacyConsent")
        assertEquals("PRIVACY_NOT_AGREED", codeOf("initSDK", mapOf("androidKey" to "key")))
        assertEquals(false, (call("getPrivacyStatus") as Map<*, *>)["hasAgree"])
    }

    @Test
    @Config(shadows = [PrivacyShowSpy::class], instrumentedPackages = ["com.amap.api.location"])
    fun privacyShowReachesTheSdkInItsOrder() {
        call("setPrivacyConfig", mapOf("hasShow" to true, "hasContainsPrivacy" to false))
        assertEquals(listOf(false, true), PrivacyShowSpy.containsAndShow)
    }

    @Test
    fun startDeliversConvertedFixesUntilStop() {
        startWithGps()
        call("setAllowsBackgroundLocationUpdates", true)
        call("start")
        // The SDK's background service is declared, and the manifest asks what it and the SDK use.
        val service = shadowOf(controller.get().application).nextStartedService.component!!
        assertEquals(FOREGROUND_SERVICE_TYPE_LOCATION, app.packageManager.getServiceInfo(service, 0).foregroundServiceType)
        val asked = app.packageManager.getPackageInfo(app.packageName, GET_PERMISSIONS).requestedPermissions!!.toList()
        assertTrue(asked.containsAll(listOf(FOREGROUND_SERVICE, FOREGROUND_SERVICE_LOCATION, INTERNET, ACCESS_NETWORK_STATE, ACCESS_WIFI_STATE)))
        gpsFix()
        gpsFix()
        // Two fixes give two events. After stop, a third fix adds none and isStarted turns false.
        assertEquals(2, locations().size)
        assertConverted(locations()[0])
        assertEquals(true, promise("isStarted").value)
        call("stop")
        gpsFix()
        assertEquals(2, locations().size)
        assertEquals(false, promise("isStarted").value)
    }

    @Test
    fun oneShotLocationStopsAfterOneFixAndConvertRejectsAnUnknownType() {
        startWithGps()
        val current = promise("getCurrentLocation")
        gpsFix()
        assertConverted(current.value)
        gpsFix()
        // Two fixes after a one-shot request leave a single event, so the request stops after its
        // fix.
        assertEquals(1, locations().size)
        // Once-only, the SDK stops itself after a started fix, and a later request starts it again.
        call("setOnceLocation", true)
        call("start")
        gpsFix()
        assertEquals(false, promise("isStarted").value)
        val next = promise("getCurrentLocation")
        gpsFix()
        assertConverted(next.value)
        // Conversion type 6 yields the same converted values as a fix, while type 7 rejects with
        // CONVERT_FAILED.
        assertConverted(promise("coordinateConvert", mapOf("latitude" to 39.9, "longitude" to 116.4), 6).value)
        assertEquals("CONVERT_FAILED", promise("coordinateConvert", mapOf("latitude" to 39.9, "longitude" to 116.4), 7).code)
    }

    @Test
    fun headingFromRotationSensorUntilStoppedOrDestroyed() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        sensors.addSensor(sensor)
        call("setPrivacyConfig", agreed)
        call("startUpdatingHeading")
        // Turned 90° anticlockwise about the vertical axis: facing west.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(0f, 0f, 0.70710677f, 0.70710677f)).build())
        // z and w are sin 45° and cos 45°, a 90° rotation about z, and heading 270 arrives inside
        // an onLocationUpdate event.
        assertEquals(270.0, locations().single()["heading"] as Double, 1e-3)
        call("stopUpdatingHeading")
        // Stopping heading updates unregisters the sensor listener, and so does destroying the
        // host while heading runs.
        assertTrue(sensors.listeners.isEmpty())
        call("startUpdatingHeading")
        host.destroy()
        assertTrue(sensors.listeners.isEmpty())
    }

    @Test
    fun permissionsAreReportedRequestedAndSettingsOpen() {
        // The request stays pending until coarse location is granted, and then settles as granted.
        val request = promise("requestLocationPermission")
        idle(500)
        assertFalse(request.isSettled) // the dialog is still up
        grant(ACCESS_COARSE_LOCATION)
        idle(100)
        assertEquals("granted", (request.value as Map<*, *>)["status"])
        val checked = promise("checkLocationPermission").value as Map<*, *>
        assertEquals(listOf(true, "granted", false, true, false), listOf("granted", "status", "fineLocation", "coarseLocation", "backgroundLocation").map(checked::get))
        call("openAppSettings")
        val intent = shadowOf(controller.get().application).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:com.calrodor.mazeapp", intent.dataString)
    }

    @Test
    fun refusedRequestIsPermanentDenialAndBackgroundNeedsForeground() {
        // Nothing has been asked yet, so the status reads notDetermined, and the background
        // request is refused without foreground.
        assertEquals("notDetermined", (promise("checkLocationPermission").value as Map<*, *>)["status"])
        assertEquals("FOREGROUND_PERMISSION_REQUIRED", promise("requestBackgroundLocationPermission").code)
        val request = promise("requestLocationPermission")
        val packages = shadowOf(app.packageManager)
        packages.setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true) // refused once: Android asks again
        idle(5500)
        val refused = request.value as Map<*, *>
        // PermissionHelper stores the refusal on this first rationale but reads the flag as it was
        // before, so isPermanentlyDenied stays false.
        assertEquals(listOf("notDetermined", true, false), listOf("status", "shouldShowRationale", "isPermanentlyDenied").map(refused::get))
        packages.setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, false) // refused again: no dialog any more
        // Now the flag is stored, nothing is granted and no rationale shows, so
        // isPermanentlyDenied holds and the status reads denied.
        assertEquals("denied", (promise("checkLocationPermission").value as Map<*, *>)["status"])
        grant(ACCESS_FINE_LOCATION)
        val background = promise("requestBackgroundLocationPermission")
        // With fine location granted, the background request goes out and waits until background
        // location is granted.
        assertFalse(background.isSettled)
        grant(ACCESS_BACKGROUND_LOCATION)
        idle(100)
        assertEquals(true, (background.value as Map<*, *>)["granted"])
        controller.destroy()
        assertEquals("NO_ACTIVITY", promise("requestLocationPermission").code)
    }
}

/** Records what the SDK is told of the privacy policy, in the SDK's own parameter order. */
@Implements(AMapLocationClient::class)
class PrivacyShowSpy {
    companion object {
        /**
         * Null until the SDK's updatePrivacyShow is called, then holds the two flags as received.
         */
        var containsAndShow: List<Boolean>? = null

        @JvmStatic
        @Implementation
        fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {
            containsAndShow = listOf(isContains, isShow)
        }
    }
}
