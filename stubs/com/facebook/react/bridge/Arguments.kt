// Stand-in for React Native's Arguments: makes the maps sent to JavaScript.
package com.facebook.react.bridge

object Arguments {
  @JvmStatic fun createMap() = WritableMap()
}
