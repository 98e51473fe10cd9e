// Stand-in for Expo's Module: a native module that the host creates and gives its AppContext.
package expo.modules.kotlin.modules

import android.util.Log
import expo.modules.kotlin.AppContext
import kotlin.reflect.typeOf

@Suppress("FunctionName", "UNCHECKED_CAST")
abstract class Module {
  lateinit var appContext: AppContext
  internal val definition by lazy { definition() }

  abstract fun definition(): ModuleDefinitionData

  /** Sends an event to JavaScript; only the names declared with Events() go out. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    if (name !in definition.events) {
      Log.w("ExpoModule", "Event $name is not declared by ${definition.name}")
      return
    }
    appContext.reactContext?.emit(name, body)
  }

  // Functions with arguments are extensions here, so that a lambda without arguments picks the
  // builder's own Function.
  inline fun <reified R, reified P0> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0) -> R) =
    add(name, listOf(typeOf<P0>()), false) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> ModuleDefinitionBuilder.Function(
    name: String,
    crossinline body: (P0, P1) -> R,
  ) = add(name, listOf(typeOf<P0>(), typeOf<P1>()), false) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> ModuleDefinitionBuilder.Function(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), false) {
      body(it[0] as P0, it[1] as P1, it[2] as P2)
    }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5>
    ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0, P1, P2, P3, P4, P5) -> R) =
    add(
      name,
      listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>()),
      false,
    ) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5)
    }
}
