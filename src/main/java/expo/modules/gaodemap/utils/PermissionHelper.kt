package expo.modules.gaodemap.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Reads and requests the location permissions. A request is remembered in SharedPreferences, so a
 * later refusal with no rationale to show can be told apart from a permission never asked for.
 */
object PermissionHelper {
    private const val PREFS_NAME = "expo_gaode_map_permissions"
    private const val KEY_FOREGROUND_REQUESTED = "foregroundRequested"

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
        // Only an activity can tell whether the system would show a rationale.
        val rationale = (context as? Activity)?.let {
            it.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) ||
                it.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
        } ?: false
        val requested = prefs(context).getBoolean(KEY_FOREGROUND_REQUESTED, false)
        val granted = fine || coarse
        return ForegroundStatus(granted, fine, coarse, rationale, requested && !granted && !rationale)
    }

    /** Background location is part of the foreground grant below Android 10. */
    fun checkBackgroundLocationPermission(context: Context): BackgroundStatus =
        BackgroundStatus(!isAndroid10Plus() || isGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION))

    fun requestForegroundLocationPermission(activity: Activity, requestCode: Int) {
        prefs(activity).edit().putBoolean(KEY_FOREGROUND_REQUESTED, true).apply()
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
