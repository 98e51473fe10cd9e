// Stand-in for Expo Updates' controller; no update server is reached, the overrides are kept.
package expo.modules.updates

import android.content.Context

object UpdatesController {
  var configurationOverride: Map<String, Any> = emptyMap()
    private set

  @JvmStatic
  fun overrideConfiguration(context: Context, configuration: Map<String, Any>) {
    configurationOverride = configuration
  }
}
