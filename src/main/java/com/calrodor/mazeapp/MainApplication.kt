/*
 * Runs once per process to apply the update check setting and the new-architecture release level,
 * then notifies Expo lifecycle listeners. Loading the React Native native code is put off until an
 * activity calls ensureReactNativeLoaded. The React host is built lazily on first access.
 */
package com.calrodor.mazeapp

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory
import expo.modules.updates.UpdatesController

class MainApplication : Application(), ReactApplication {
  @Volatile private var reactNativeLoaded = false

  /**
   * Synchronized together with the volatile flag, so concurrent callers wait and only the first
   * one loads; later calls return immediately.
   */
  @Synchronized
  fun ensureReactNativeLoaded() {
    if (reactNativeLoaded) return
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    reactNativeLoaded = true
  }

  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Packages that cannot be autolinked yet can be added manually here.
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Makes expo-updates never check for an update at launch.
    UpdatesController.overrideConfiguration(
      this,
      mapOf(
        "checkOnLaunch" to "NEVER"
      )
    )
    // If the name matches no ReleaseLevel constant, valueOf throws and the catch falls back to
    // STABLE.
    DefaultNewArchitectureEntryPoint.releaseLevel =
      try {
        ReleaseLevel.valueOf("stable".uppercase())
      } catch (e: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
