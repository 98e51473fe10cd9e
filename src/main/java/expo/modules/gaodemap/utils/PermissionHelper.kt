package expo.modules.gaodemap.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.ReactContext

/**
 * Reads and requests the location permissions. A refusal, seen as a rationale to show, is remembered
 * in SharedPreferences, so that a later state with no rationale to show reads as permanently denied.
 */
object PermissionHelper {
    private const val PREFS_NAME = "expo_gaode_map_permissions"
    private const val KEY_FOREGROUND_REFUSED = "foregroundRefused"

    class ForegroundStatus(
        val granted: Boolean,
        val fineLocation: Boolean,
        val coarseLocation: Boolean,
        val shouldShowRationale: Boolean,
        val isPermanentlyDenied: Boolean,
    )

    class BackgroundStatus(val backgroundLocation: Boolean)

    fun checkForegroundLocationPermission(context: Context): ForegroundStatus {
        val fine = isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Only an activity can tell whether the system would show a rationale; a React context asks
        // its current activity.
        val rationale = (context as? Activity ?: (context as? ReactContext)?.currentActivity)?.let {
            it.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) ||
                it.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
        } ?: false
        val refused = prefs(context).getBoolean(KEY_FOREGROUND_REFUSED, false)
        if (rationale && !refused) prefs(context).edit().putBoolean(KEY_FOREGROUND_REFUSED, true).apply()
        val granted = fine || coarse
        return ForegroundStatus(granted, fine, coarse, rationale, refused && !granted && !rationale)
    }

    /** Background location is part of the foreground grant below Android 10. */
    fun checkBackgroundLocationPermission(context: Context): BackgroundStatus =
        BackgroundStatus(!isAndroid10Plus() || isGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION))

    fun requestForegroundLocationPermission(activity: Activity, requestCode: Int) {
        activity.requestPermissions(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            requestCode
        )
    }

    /** Returns false, asking nothing, while foreground location is not granted. */
    fun requestBackgroundLocationPermission(activity: Activity, requestCode: Int): Boolean {
        if (!checkForegroundLocationPermission(activity).granted) return false
        activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), requestCode)
        return true
    }

    fun isAndroid10Plus(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    fun isAndroid14Plus(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE

    /** Opens this app's details screen in the system settings. */
    fun openAppSettings(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    private fun isGranted(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
