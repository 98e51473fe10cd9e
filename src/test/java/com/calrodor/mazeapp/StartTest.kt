package com.calrodor.mazeapp

import android.os.Looper
import com.facebook.react.ReactApplication
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start: the launcher splash hands over to MainActivity with the React host running. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun launcherStartsMainActivityWithReactHost() {
    val splash = Robolectric.buildActivity(TadaSplashActivity::class.java).setup().get()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    val next = shadowOf(splash).nextStartedActivity
    assertEquals(MainActivity::class.java.name, next.component?.className)
    assertTrue(splash.isFinishing)
    val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    val host = (main.application as ReactApplication).reactHost
    println("Started ${main.javaClass.simpleName}, main component ${host.mainComponentName}")
    println(host.call("ExpoGaodeMap", "isNativeSDKConfigured"))
  }
}
