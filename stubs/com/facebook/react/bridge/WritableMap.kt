// Stand-in for React Native's WritableMap: a plain map of what is put in it.
package com.facebook.react.bridge

class WritableMap : HashMap<String, Any?>() {
  fun putDouble(key: String, value: Double) {
    put(key, value)
  }

  fun putInt(key: String, value: Int) {
    put(key, value)
  }

  fun putMap(key: String, value: WritableMap?) {
    put(key, value)
  }
}
