// Stand-in for Expo's ReactHost factory: builds the host from the package list.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import expo.modules.kotlin.modules.Module

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<Class<out Module>>): ReactHost =
    ReactHost(context, packageList)
}
