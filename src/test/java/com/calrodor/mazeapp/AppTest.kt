/*
 * Starts the app's activities and application under Robolectric and checks the launch flow. The
 * splash activity hands over to MainActivity after 50 ms, and MainActivity's overlay leaves 1200
 * ms after content appears, or when the activity is destroyed. The tests also cover touch handling
 * for flings and the image rail, back behaviour by SDK level, one-time application setup, and the
 * callback activity. Time is driven by idling the paused main looper, so every delay here is
 * looper time.
 */
package com.calrodor.mazeapp

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import com.calrodor.mazeapp.wxapi.WXEntryActivity
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.bridge.ReactMarker
import com.facebook.react.bridge.ReactMarkerConstants
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.views.scroll.ReactScrollView
import com.theweflex.react.WeChatModule
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.updates.UpdatesController
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The app as Android starts it. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
  /**
   * Posted work runs only when a test idles this looper, which lets a test stop just before a
   * delay ends and just after.
   */
  private val looper get() = shadowOf(Looper.getMainLooper())

  private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup()

  /** The start: run by the README's start command, it prints what came up. */
  @Test
  fun launcherSplashHandsOverToMainActivity() {
    // Load count taken before the splash, so the check below sees exactly one load caused by
    // starting MainActivity.
    val loads = ReactNativeApplicationEntryPoint.loadCount
    val splash = Robolectric.buildActivity(TadaSplashActivity::class.java).setup().get()
    assertTrue(splash.window.hasFeature(Window.FEATURE_NO_TITLE))
    assertEquals(Color.TRANSPARENT, splash.window.statusBarColor)
    assertEquals(Color.TRANSPARENT, splash.window.navigationBarColor)
    val image = splash.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ImageView
    assertEquals(R.drawable.tada_android_brand_splash, shadowOf(image.drawable).createdFromResId)
    // 49 ms of looper time starts nothing. One more ms starts MainActivity and finishes the
    // splash, so the handoff happens at exactly 50 ms.
    looper.idleFor(Duration.ofMillis(49))
    assertNull(shadowOf(splash).peekNextStartedActivity())
    looper.idleFor(Duration.ofMillis(1))
    val next = shadowOf(splash).nextStartedActivity
    assertEquals(MainActivity::class.java.name, next.component?.className)
    assertTrue(splash.isFinishing)
    // MainActivity is built from the same intent the splash started.
    val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    assertEquals(loads + 1, ReactNativeApplicationEntryPoint.loadCount)
    val host = (main.application as ReactApplication).reactHost
    println("Started ${main.javaClass.name}, React host running main component '${host.mainComponentName}'")
    println("ExpoGaodeMap.getPrivacyStatus() = ${host.call("ExpoGaodeMap", "getPrivacyStatus")}")
    println("ComposerTextLayout.install(unknown view) = ${(host.call("ComposerTextLayout", "install", -1, false) as ReactHost.JsPromise).value}")
  }

  @Test
  fun splashOverlayLeavesAfterContentAppears() {
    var appearedAt = -1L
    // Records the uptime at which content appeared during setup, which is the reference point for
    // the overlay's timer.
    val probe = ReactMarker.MarkerListener { name, _, _ ->
      if (name == ReactMarkerConstants.CONTENT_APPEARED) appearedAt = SystemClock.uptimeMillis()
    }
    ReactMarker.addListener(probe)
    val controller = startMain()
    ReactMarker.removeListener(probe)
    val activity = controller.get()
    assertEquals("main", (activity.application as ReactApplication).reactHost.mainComponentName)
    // The overlay and its marker listener are private fields, so they are read by reflection.
    val splash = ReflectionHelpers.getField<View>(activity, "nativeBrandSplashView")
    assertNotNull(splash.parent)
    assertTrue(appearedAt >= 0)
    // Idles to 1199 ms after content appeared, and the overlay stays. One more ms removes it, so
    // it leaves at 1200 ms.
    looper.idleFor(Duration.ofMillis(appearedAt + 1199 - SystemClock.uptimeMillis()))
    assertNotNull(splash.parent)
    looper.idleFor(Duration.ofMillis(1))
    assertNull(splash.parent)
    assertFalse(ReflectionHelpers.getField<Any>(activity, "nativeBrandSplashContentListener") in ReactMarker.listeners)
    controller.destroy()
  }

  @Test
  fun destroyBeforeContentRemovesSplashAndListener() {
    // create() alone never reaches content, so this checks that destroy removes the overlay and
    // the listener by itself.
    val controller = Robolectric.buildActivity(MainActivity::class.java).create()
    val splash = ReflectionHelpers.getField<View>(controller.get(), "nativeBrandSplashView")
    controller.destroy()
    assertNull(splash.parent)
    assertFalse(ReflectionHelpers.getField<Any>(controller.get(), "nativeBrandSplashContentListener") in ReactMarker.listeners)
  }

  /** Touches at x, y within the activity's content view. */
  private fun touch(activity: MainActivity, action: Int, x: Float, y: Float) {
    // Adds the content view's screen offset, so x and y are given relative to the content view.
    val origin = IntArray(2).also { activity.findViewById<View>(android.R.id.content)!!.getLocationOnScreen(it) }
    activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x + origin[0], y + origin[1], 0))
  }

  @Test
  fun touchStopsFlingsUnderFingerAndGuardsImageRail() {
    val activity = startMain().get()
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    // Two 100×100 scroll views, stacked at tops 0 and 100. Each holds a 5000 px tall child so that
    // it can fling.
    val scrolls = List(2) { ReactScrollView(activity).apply { addView(View(activity), 100, 5000) } }
    scrolls.forEachIndexed { i, s -> content.addView(s, FrameLayout.LayoutParams(100, 100).apply { topMargin = i * 100 }) }
    var disallowed: Boolean? = null
    // Records the last value the rail's parent is asked to set, and stays null while nothing asks.
    val railParent = object : FrameLayout(activity) {
      override fun requestDisallowInterceptTouchEvent(disallow: Boolean) {
        disallowed = disallow
        super.requestDisallowInterceptTouchEvent(disallow)
      }
    }
    // The rail is identified by this React test id and sits at top 200, below both scroll views.
    val rail = View(activity).apply { setTag(com.facebook.react.R.id.react_test_id, "tada-horizontal-image-rail") }
    railParent.addView(rail, 100, 100)
    content.addView(railParent, FrameLayout.LayoutParams(100, 100).apply { topMargin = 200 })
    looper.idle()

    scrolls.forEach { it.fling(3000) }
    // A down at y 50 is over the first scroll view only. Its fling stops, the second keeps
    // running, and the rail's parent is not asked anything.
    touch(activity, MotionEvent.ACTION_DOWN, 50f, 50f)
    assertFalse(scrolls[0].flingAnimator.isRunning)
    assertTrue(scrolls[1].flingAnimator.isRunning)
    assertNull(disallowed)

    // A down on the rail at y 250 makes its parent stop intercepting at once.
    touch(activity, MotionEvent.ACTION_DOWN, 50f, 250f)
    assertEquals(true, disallowed)
    touch(activity, MotionEvent.ACTION_MOVE, 70f, 267f) // dx 20, dy 17: stays on the rail
    assertEquals(true, disallowed)
    touch(activity, MotionEvent.ACTION_MOVE, 70f, 274f) // dx 20, dy 24: vertical, released
    assertEquals(false, disallowed)
    // Once released, later moves and the up in the same gesture leave the parent alone.
    disallowed = null
    touch(activity, MotionEvent.ACTION_MOVE, 120f, 274f)
    touch(activity, MotionEvent.ACTION_UP, 120f, 274f)
    assertNull(disallowed)

    // A gesture that ends while still undecided also releases the parent on up.
    touch(activity, MotionEvent.ACTION_DOWN, 50f, 250f)
    touch(activity, MotionEvent.ACTION_MOVE, 55f, 255f) // under 12 px: undecided
    touch(activity, MotionEvent.ACTION_UP, 55f, 255f)
    assertEquals(false, disallowed)
  }

  @Test
  fun backFinishesOrMovesTaskToBackOnAndroid11() {
    val activity = startMain().get()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)

    val sdk = Build.VERSION.SDK_INT
    // Forces SDK_INT to R (Android 11), where back leaves the activity unfinished. The finally
    // block restores the real value for other tests.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val old = startMain().get()
      old.onBackPressed()
      assertFalse(old.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }

  @Test
  fun applicationConfiguresOnceAndBuildsHostLazilyOnce() {
    // Robolectric creates MainApplication before the test runs, so its one-time setup has already
    // applied the update-check override, the release level and the lifecycle dispatcher.
    val app = RuntimeEnvironment.getApplication() as MainApplication
    assertEquals(mapOf("checkOnLaunch" to "NEVER"), UpdatesController.configurationOverride)
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertSame(app, ApplicationLifecycleDispatcher.application)
    val config = Configuration()
    // Configuration changes reach the dispatcher as the same object.
    app.onConfigurationChanged(config)
    assertSame(config, ApplicationLifecycleDispatcher.configuration)
    // The React host is built on first access and the same instance is returned afterwards.
    assertSame(app.reactHost, app.reactHost)
    val loads = ReactNativeApplicationEntryPoint.loadCount
    // Two calls add only one load, so a repeat call does nothing.
    app.ensureReactNativeLoaded()
    app.ensureReactNativeLoaded()
    assertEquals(loads + 1, ReactNativeApplicationEntryPoint.loadCount)
  }

  @Test
  fun weChatCallbackIsHandedOnAndClosed() {
    val intent = Intent("wechat.callback")
    // The callback activity passes its starting intent unchanged to WeChatModule and then
    // finishes.
    val activity = Robolectric.buildActivity(WXEntryActivity::class.java, intent).create().get()
    assertSame(intent, WeChatModule.getLastIntent())
    assertTrue(activity.isFinishing)
  }
}
