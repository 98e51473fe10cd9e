/*
 * Measures a React Native text input's content size from its text layout plus compound padding,
 * and sends each change as a content-size event. While the input is attached, a pre-draw listener
 * runs every frame and either asks for a layout or measures. React's own content-size callback
 * uses the same onLayout path. The last pixel size is kept so that an unchanged size sends
 * nothing.
 */
package expo.modules.composertextlayout

import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import com.facebook.react.uimanager.PixelUtil
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.views.textinput.ContentSizeWatcher
import com.facebook.react.views.textinput.ReactEditText

private const val TAG = "ComposerTextLayout"

internal class ComposerContentSizeWatcher(
  private val input: ReactEditText,
) : ContentSizeWatcher, ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
  private val reactContext = UIManagerHelper.getReactContext(input)
  private val surfaceId = UIManagerHelper.getSurfaceId(reactContext)
  /**
   * A measured size is a sum of paddings and a layout size, so it is never -1 and the first
   * measurement is always reported.
   */
  private var previousWidth = -1
  private var previousHeight = -1

  var debug = false

  init {
    input.addOnAttachStateChangeListener(this)
    // If the view is already attached, no attach callback will arrive, so the pre-draw listener is
    // added here.
    if (input.isAttachedToWindow) {
      onViewAttachedToWindow(input)
    }
  }

  override fun onViewAttachedToWindow(view: View) {
    input.viewTreeObserver.addOnPreDrawListener(this)
  }

  override fun onViewDetachedFromWindow(view: View) {
    // Calling removeOnPreDrawListener on an observer that is no longer alive throws, so it is
    // checked first.
    if (input.viewTreeObserver.isAlive) {
      input.viewTreeObserver.removeOnPreDrawListener(this)
    }
  }

  override fun onPreDraw(): Boolean {
    if (input.isShown && input.width > 0 && input.height > 0) {
      // Without a text layout yet, ask for one instead of measuring.
      if (input.layout == null) {
        input.requestLayout()
      } else {
        onLayout()
      }
    }
    // Returning true lets the frame go on drawing.
    return true
  }

  override fun onLayout() {
    val layout = input.layout
    if (layout == null) {
      if (debug) Log.i(TAG, "Skipped content-size event: text layout pending")
      return
    }

    // For example, 10 px left and 12 px right padding around a 300 px layout gives 322 px. Sizes
    // stay in pixels until they are sent.
    val width = input.compoundPaddingLeft + layout.width + input.compoundPaddingRight
    val height = input.compoundPaddingTop + layout.height + input.compoundPaddingBottom
    if (width == previousWidth && height == previousHeight) return

    previousWidth = width
    previousHeight = height
    if (debug) {
      Log.i(TAG, "Measured text height=${PixelUtil.toDIPFromPixel(height.toFloat())}")
    }

    val dispatcher =
      UIManagerHelper.getEventDispatcherForReactTag(reactContext, input.id) ?: return
    dispatcher.dispatchEvent(
      ComposerContentSizeEvent(
        surfaceId,
        input.id,
        PixelUtil.toDIPFromPixel(width.toFloat()),
        PixelUtil.toDIPFromPixel(height.toFloat()),
      )
    )
  }
}
