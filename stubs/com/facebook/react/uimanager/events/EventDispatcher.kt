// Stand-in for React Native's event dispatcher: hands each view event to the JavaScript side.
package com.facebook.react.uimanager.events

import com.facebook.react.bridge.ReactContext

class EventDispatcher(private val reactContext: ReactContext) {
  fun dispatchEvent(event: Event<*>) {
    reactContext.emit(event.getEventName(), event.getEventData())
  }
}
