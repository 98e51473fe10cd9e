// Stand-in for React Native's ReactMarker: performance markers handed to registered listeners.
package com.facebook.react.bridge

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands each logged marker to every registered listener, with a null tag and instance key 0.
 */
object ReactMarker {
  fun interface MarkerListener {
    fun logMarker(name: ReactMarkerConstants, tag: String?, instanceKey: Int)
  }

  internal val listeners = CopyOnWriteArrayList<MarkerListener>()

  @JvmStatic
  fun addListener(listener: MarkerListener) {
    listeners.addIfAbsent(listener)
  }

  @JvmStatic
  fun removeListener(listener: MarkerListener) {
    listeners.remove(listener)
  }

  @JvmStatic
  fun logMarker(name: ReactMarkerConstants) {
    listeners.forEach { it.logMarker(name, null, 0) }
  }
}
