/*
 * Wraps a view's content width and height in a React Native topContentSizeChange event aimed at
 * that view.
 */
package expo.modules.composertextlayout

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class ComposerContentSizeEvent(
  surfaceId: Int,
  viewTag: Int,
  private val width: Float,
  private val height: Float,
) : Event<ComposerContentSizeEvent>(surfaceId, viewTag) {
  override fun getEventName(): String = "topContentSizeChange"

  /**
   * Builds a new map on each call, storing the Float sizes as doubles under contentSize next to
   * the target view tag.
   */
  override fun getEventData(): WritableMap {
    val payload = Arguments.createMap()
    val contentSize = Arguments.createMap()
    contentSize.putDouble("width", width.toDouble())
    contentSize.putDouble("height", height.toDouble())
    payload.putMap("contentSize", contentSize)
    payload.putInt("target", viewTag)
    return payload
  }
}
