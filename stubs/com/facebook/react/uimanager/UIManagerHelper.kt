// Stand-in for React Native's UIManagerHelper: finds a view's ReactContext (through its context, or
// else the application's host) and that context's event dispatcher.
package com.facebook.react.uimanager

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.events.EventDispatcher

object UIManagerHelper {
  @JvmStatic
  fun getReactContext(view: View): ReactContext {
    var context: Context? = view.context
    while (context is ContextWrapper) {
      if (context is ReactContext) return context
      context = context.baseContext
    }
    return (view.context.applicationContext as ReactApplication).reactHost.reactContext
  }

  /** One surface, the root view of the host. */
  @JvmStatic
  fun getSurfaceId(context: Context): Int = 1

  @JvmStatic
  fun getEventDispatcherForReactTag(context: ReactContext, reactTag: Int): EventDispatcher? =
    context.eventDispatcher
}
