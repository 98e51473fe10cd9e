// Stand-in for React Native's ReactActivityDelegate: on create it starts the application's
// ReactHost for the main component in its activity.
package com.facebook.react

import android.os.Bundle

open class ReactActivityDelegate(
  private val activity: ReactActivity,
  open val mainComponentName: String?,
) {
  protected val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    reactHost.start(activity, mainComponentName)
  }

  open fun onDestroy() {
    reactHost.onHostDestroy(activity)
  }
}
