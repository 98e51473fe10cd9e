// Stand-in for React Native's PixelUtil: pixels to density-independent pixels.
package com.facebook.react.uimanager

import android.content.res.Resources

object PixelUtil {
  @JvmStatic
  fun toDIPFromPixel(value: Float): Float = value / Resources.getSystem().displayMetrics.density
}
