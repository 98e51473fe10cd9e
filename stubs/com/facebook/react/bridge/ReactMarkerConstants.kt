// Stand-in for React Native's marker names.
package com.facebook.react.bridge

enum class ReactMarkerConstants {
  CONTENT_APPEARED,
}
