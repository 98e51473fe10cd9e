// Stand-in for Expo's module definition DSL: the name, functions, events and life-cycle hooks of a
// module, each function with the declared types of its arguments.
package expo.modules.kotlin.modules

import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Builder calls fill lists and a name-keyed map, and ModuleDefinition copies them into
 * ModuleDefinitionData.
 */
class ModuleFunction(
  val argumentTypes: List<KType>,
  val isAsync: Boolean,
  val body: (Array<Any?>) -> Any?,
) {
  var queue = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, ModuleFunction>,
  val events: List<String>,
  val onCreate: List<() -> Unit>,
  val onDestroy: List<() -> Unit>,
)

/**
 * This is a top-level function here and never sees its module, unlike Expo, whose ModuleDefinition
 * is an extension on Module and hands that module to the builder.
 */
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).run {
    ModuleDefinitionData(name, functions, events, onCreate, onDestroy)
  }

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  internal var name = ""
  internal val functions = LinkedHashMap<String, ModuleFunction>()
  internal val events = ArrayList<String>()
  internal val onCreate = ArrayList<() -> Unit>()
  internal val onDestroy = ArrayList<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnCreate(body: () -> Unit) {
    onCreate += body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }

  fun add(name: String, types: List<KType>, async: Boolean, body: (Array<Any?>) -> Any?) =
    ModuleFunction(types, async, body).also { functions[name] = it }

  inline fun <reified R> Function(name: String, crossinline body: () -> R) =
    add(name, listOf(), false) { body() }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, listOf(typeOf<P0>()), true) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(
    name: String,
    crossinline body: (P0, P1) -> R,
  ) = add(name, listOf(typeOf<P0>(), typeOf<P1>()), true) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), true) {
      body(it[0] as P0, it[1] as P1, it[2] as P2)
    }
}
