// Stand-in for React Native's ContentSizeWatcher: told when a text input is laid out.
package com.facebook.react.views.textinput

interface ContentSizeWatcher {
  fun onLayout()
}
