// Stand-in for Expo's AppContext: what a module reaches of the React host.
package expo.modules.kotlin

import android.app.Activity
import android.view.View
import com.facebook.react.ReactHost
import com.facebook.react.bridge.ReactContext

class AppContext(val host: ReactHost) {
  val reactContext: ReactContext?
    get() = host.reactContext

  val currentActivity: Activity?
    get() = host.reactContext.currentActivity

  /** The view with this id in the current activity, if it has that type. */
  inline fun <reified T : View> findView(viewTag: Int): T? =
    currentActivity?.findViewById<View>(viewTag) as? T
}
