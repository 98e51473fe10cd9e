// Stand-in for React Native's ReactContext: the application context of the React instance, its
// current activity, its event dispatcher and the JavaScript side's event listener.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.uimanager.events.EventDispatcher

class ReactContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
  val eventDispatcher = EventDispatcher(this)

  /** Plays the JavaScript side: receives each event name and body sent to it. */
  var eventListener: ((String, Any?) -> Unit)? = null

  fun emit(name: String, body: Any?) {
    eventListener?.invoke(name, body)
  }
}
