/*
 * Hosts the React Native root and covers the first frames with a full-screen brand image. The
 * image sits on the decor view's overlay until React reports that content has appeared, and it is
 * removed 1,200 ms later. Every touch passes through dispatchTouchEvent before any child sees it.
 * On press it stops scroll flings under the finger and finds a view tagged as a horizontal image
 * rail. It then keeps that rail's parent from taking the gesture unless the drag turns out to be
 * vertical.
 */
package com.calrodor.mazeapp

import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.bridge.ReactMarker
import com.facebook.react.bridge.ReactMarkerConstants
import com.facebook.react.views.scroll.ReactScrollView
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import kotlin.math.abs
import kotlin.math.max

class MainActivity : ReactActivity() {
  /**
   * Non-null only while the overlay is attached, so it also guards against adding the overlay
   * twice or removing it twice.
   */
  private var nativeBrandSplashView: ImageView? = null
  /**
   * The rail found under the finger at ACTION_DOWN; it is cleared on up or cancel, or once the
   * drag is judged vertical.
   */
  private var activeImageRail: View? = null
  /**
   * Raw screen coordinates of ACTION_DOWN, the origin from which the drag direction is measured.
   */
  private var imageRailTouchDownX = 0f
  private var imageRailTouchDownY = 0f
  /**
   * Runs for every React marker, but only CONTENT_APPEARED acts. The view post is moved onto the
   * UI thread, and if the splash is already gone the safe call does nothing.
   */
  private val nativeBrandSplashContentListener =
    ReactMarker.MarkerListener { name, _, _ ->
      if (name == ReactMarkerConstants.CONTENT_APPEARED) {
        runOnUiThread {
          nativeBrandSplashView?.postDelayed(
            { removeNativeBrandSplash() },
            NATIVE_SPLASH_HANDOFF_DELAY_MS
          )
        }
      }
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    (application as MainApplication).ensureReactNativeLoaded()
    // Registered before super.onCreate, which starts React, so a marker raised during startup is
    // still heard.
    ReactMarker.addListener(nativeBrandSplashContentListener)
    super.onCreate(null)
    showNativeBrandSplash()
  }

  private fun showNativeBrandSplash() {
    if (nativeBrandSplashView != null) return

    val splashView =
      ImageView(this).apply {
        setImageResource(R.drawable.tada_android_brand_splash)
        scaleType = ImageView.ScaleType.CENTER_CROP
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        isClickable = false
        isFocusable = false
      }
    nativeBrandSplashView = splashView
    // A view added to an overlay is not measured or laid out by its parent, so its bounds are set
    // by hand to the full display.
    splashView.layout(
      0,
      0,
      resources.displayMetrics.widthPixels,
      resources.displayMetrics.heightPixels
    )
    (window.decorView as ViewGroup).overlay.add(splashView)
  }

  private fun removeNativeBrandSplash() {
    // Clearing the field first makes any later call return early.
    val splashView = nativeBrandSplashView ?: return
    nativeBrandSplashView = null
    (window.decorView as ViewGroup).overlay.remove(splashView)
    ReactMarker.removeListener(nativeBrandSplashContentListener)
  }

  /**
   * Removes the overlay and listener even when the activity dies before content ever appeared.
   */
  override fun onDestroy() {
    removeNativeBrandSplash()
    ReactMarker.removeListener(nativeBrandSplashContentListener)
    super.onDestroy()
  }

  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        stopVerticalFlingsAt(window.decorView, event.rawX.toInt(), event.rawY.toInt())
        activeImageRail = findImageRailAt(window.decorView, event.rawX.toInt(), event.rawY.toInt())
        imageRailTouchDownX = event.rawX
        imageRailTouchDownY = event.rawY
      }

      MotionEvent.ACTION_MOVE -> {
        updateImageRailInterception(event)
      }

      MotionEvent.ACTION_CANCEL,
      MotionEvent.ACTION_UP -> {
        activeImageRail?.parent?.requestDisallowInterceptTouchEvent(false)
      }
    }

    val handled = super.dispatchTouchEvent(event)

    // This runs after super because a ViewGroup clears its disallow-intercept flag when it
    // dispatches ACTION_DOWN, so a request made before dispatch would be lost.
    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
      activeImageRail?.parent?.requestDisallowInterceptTouchEvent(true)
    } else if (
      event.actionMasked == MotionEvent.ACTION_UP ||
        event.actionMasked == MotionEvent.ACTION_CANCEL
    ) {
      // Cleared only after dispatch, so the release above still reaches the rail's parent on the
      // final event.
      activeImageRail = null
    }

    return handled
  }

  /**
   * Searches depth-first from the last child, the one drawn on top, and checks children before the
   * view itself, so the topmost and deepest tagged view under the point wins. Hidden or fully
   * transparent subtrees are skipped entirely.
   */
  private fun findImageRailAt(view: View, rawX: Int, rawY: Int): View? {
    if (view.visibility != View.VISIBLE || view.alpha <= 0f) return null
    if (view is ViewGroup) {
      for (index in view.childCount - 1 downTo 0) {
        val child = view.getChildAt(index)
        findImageRailAt(child, rawX, rawY)?.let { return it }
      }
    }
    if (view.getTag(com.facebook.react.R.id.react_test_id) != IMAGE_RAIL_TEST_ID) return null
    val rect = Rect()
    // The global visible rect uses screen coordinates, matching rawX and rawY; it is false when
    // the view is clipped away completely.
    return if (view.getGlobalVisibleRect(rect) && rect.contains(rawX, rawY)) view else null
  }

  /**
   * For example, a drag of dx 20 and dy 10 passes the 12 px threshold, and since 20 > 10 × 1.15
   * the rail keeps the gesture. A drag of dx 10 and dy 11 has not yet moved 12 px, so nothing is
   * decided.
   */
  private fun updateImageRailInterception(event: MotionEvent) {
    val rail = activeImageRail ?: return
    val dx = abs(event.rawX - imageRailTouchDownX)
    val dy = abs(event.rawY - imageRailTouchDownY)
    if (max(dx, dy) < IMAGE_RAIL_DIRECTION_LOCK_PX) return

    // The drag is clearly vertical, so the parent may intercept again and this gesture stops
    // tracking the rail; moves close to diagonal change nothing.
    if (dy > dx * IMAGE_RAIL_HORIZONTAL_DOMINANCE) {
      rail.parent?.requestDisallowInterceptTouchEvent(false)
      activeImageRail = null
    } else if (dx > dy * IMAGE_RAIL_HORIZONTAL_DOMINANCE) {
      rail.parent?.requestDisallowInterceptTouchEvent(true)
    }
  }

  /**
   * Unlike the rail search, this visits every visible child, so each ReactScrollView whose visible
   * area holds the touch point has its fling stopped.
   */
  private fun stopVerticalFlingsAt(view: View, rawX: Int, rawY: Int) {
    if (view.visibility != View.VISIBLE || view.alpha <= 0f) return
    if (view is ReactScrollView) {
      val rect = Rect()
      if (view.getGlobalVisibleRect(rect) && rect.contains(rawX, rawY)) {
        view.abortAnimation()
        view.flingAnimator.cancel()
      }
    }
    if (view is ViewGroup) {
      for (index in 0 until view.childCount) {
        stopVerticalFlingsAt(view.getChildAt(index), rawX, rawY)
      }
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              true
          ){})

  /**
    * Align the back button behavior with Android S
    * where moving root activities to background instead of finishing activities.
    */
  override fun invokeDefaultOnBackPressed() {
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          // With false, moveTaskToBack only succeeds when this activity is the task root;
          // otherwise it returns false and the default back handling runs.
          if (!moveTaskToBack(false)) {
              super.invokeDefaultOnBackPressed()
          }
          return
      }
      super.invokeDefaultOnBackPressed()
  }

  companion object {
    private const val NATIVE_SPLASH_HANDOFF_DELAY_MS = 1_200L
    private const val IMAGE_RAIL_TEST_ID = "tada-horizontal-image-rail"
    /**
     * How far, in pixels, the finger must move on either axis before a direction is chosen.
     */
    private const val IMAGE_RAIL_DIRECTION_LOCK_PX = 12f
    /**
     * How much larger one axis's movement must be than the other's to count as that direction.
     */
    private const val IMAGE_RAIL_HORIZONTAL_DOMINANCE = 1.15f
  }
}
