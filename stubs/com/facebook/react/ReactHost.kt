// Stand-in for React Native's ReactHost, which runs the app's JavaScript; no JavaScript engine runs
// here. It creates the Expo modules of its package list, shows an empty root view for the main
// component and logs CONTENT_APPEARED once that view is laid out, and plays JavaScript's part:
// call() runs a module function by name with JavaScript-shaped arguments, and the ReactContext's
// eventListener receives the events sent to JavaScript.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactMarker
import com.facebook.react.bridge.ReactMarkerConstants
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import kotlin.reflect.KType

class ReactHost(context: Context, private val packages: List<Class<out Module>>) {
  val reactContext = ReactContext(context)
  var mainComponentName: String? = null
    private set
  private val modules = LinkedHashMap<String, Module>()

  fun start(activity: Activity, mainComponentName: String?) {
    this.mainComponentName = mainComponentName
    reactContext.currentActivity = activity
    if (modules.isEmpty()) {
      packages.forEach { type ->
        val module = type.getDeclaredConstructor().newInstance()
        module.appContext = AppContext(this)
        modules[module.definition.name] = module
      }
      modules.values.forEach { module -> module.definition.onCreate.forEach { it() } }
    }
    val root = FrameLayout(activity)
    root.viewTreeObserver.addOnGlobalLayoutListener(
      object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
          root.viewTreeObserver.removeOnGlobalLayoutListener(this)
          ReactMarker.logMarker(ReactMarkerConstants.CONTENT_APPEARED)
        }
      }
    )
    activity.setContentView(root)
  }

  fun onHostDestroy(activity: Activity) {
    if (reactContext.currentActivity === activity) reactContext.currentActivity = null
  }

  /** Runs OnDestroy of every module and drops them. */
  fun destroy() {
    modules.values.forEach { module -> module.definition.onDestroy.forEach { it() } }
    modules.clear()
  }

  /**
   * Calls a module function as JavaScript does. A function returns its value; an async function
   * returns its [JsPromise], settled by the function or by its returned value or error.
   */
  fun call(moduleName: String, functionName: String, vararg args: Any?): Any? {
    val function = modules.getValue(moduleName).definition.functions.getValue(functionName)
    val types = function.argumentTypes
    val takesPromise = types.lastOrNull()?.classifier == Promise::class
    val jsArgumentCount = if (takesPromise) types.size - 1 else types.size
    val promise = JsPromise()
    val converted = Array(types.size) { i ->
      if (i < jsArgumentCount) convert(args.getOrNull(i), types[i]) else promise
    }
    if (!function.isAsync) return function.body(converted)
    val run = {
      try {
        val result = function.body(converted)
        if (!takesPromise) promise.resolve(result)
      } catch (e: CodedException) {
        promise.reject(e.code, e.message, e)
      } catch (e: Exception) {
        promise.reject("ERR_UNEXPECTED", e.message, e)
      }
    }
    if (function.queue == Queues.MAIN && Looper.myLooper() != Looper.getMainLooper()) {
      Handler(Looper.getMainLooper()).post(run)
    } else {
      run()
    }
    return promise
  }

  private fun convert(value: Any?, type: KType): Any? =
    when {
      value == null ->
        if (type.isMarkedNullable) null
        else throw CodedException("ERR_ARGUMENT_CAST", "A value of $type cannot be null", null)
      value is Number && type.classifier == Int::class -> value.toInt()
      value is Number && type.classifier == Double::class -> value.toDouble()
      else -> value
    }

  class JsPromise : Promise {
    var isSettled = false
      private set
    var value: Any? = null
      private set
    var code: String? = null
      private set

    override fun resolve(value: Any?) {
      settle(value, null)
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
      settle(message, code)
    }

    private fun settle(value: Any?, code: String?) {
      check(!isSettled) { "Promise already settled" }
      isSettled = true
      this.value = value
      this.code = code
    }
  }
}
