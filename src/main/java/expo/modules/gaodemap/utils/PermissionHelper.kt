package expo.modules.gaodemap.utils

import android.app.Activity
import android.content.Context

object PermissionHelper {
    class ForegroundStatus(
        val granted: Boolean,
        val fineLocation: Boolean,
        val coarseLocation: Boolean,
        val shouldShowRationale: Boolean,
        val isPermanentlyDenied: Boolean,
    )

    class BackgroundStatus(val backgroundLocation: Boolean)

    fun checkForegroundLocationPermission(context: Context): ForegroundStatus = TODO()
    fun checkBackgroundLocationPermission(context: Context): BackgroundStatus = TODO()
    fun requestForegroundLocationPermission(activity: Activity, requestCode: Int): Unit = TODO()
    fun requestBackgroundLocationPermission(activity: Activity, requestCode: Int): Boolean = TODO()
    fun isAndroid10Plus(): Boolean = TODO()
    fun isAndroid14Plus(): Boolean = TODO()
    fun openAppSettings(context: Context): Unit = TODO()
}
