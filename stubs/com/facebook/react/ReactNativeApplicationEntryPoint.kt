// Stand-in for React Native's entry point that loads its native libraries; there are none here, so
// a load is only counted.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  var loadCount = 0
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    loadCount++
  }
}
