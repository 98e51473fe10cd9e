/*
 * Launch screen that draws the brand image edge to edge, loads React Native, and hands off to
 * MainActivity. MainActivity shows the same image as an overlay until content appears, so the
 * switch does not show.
 */
package com.calrodor.mazeapp

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import androidx.core.view.WindowCompat

class TadaSplashActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // A window feature must be requested before any content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    super.onCreate(savedInstanceState)
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT

    val splashView =
      ImageView(this).apply {
        setImageResource(R.drawable.tada_android_brand_splash)
        scaleType = ImageView.ScaleType.CENTER_CROP
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        layoutParams =
          ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
          )
      }
    setContentView(splashView)
    // The callback runs on the main thread, so posting it gives the image a chance to draw before
    // React Native loading starts.
    splashView.postDelayed(
      {
        (application as MainApplication).ensureReactNativeLoaded()
        startActivity(Intent(this@TadaSplashActivity, MainActivity::class.java))
        // Zero animations, so the two identical images swap without any visible transition.
        overridePendingTransition(0, 0)
        // Finished so that back never returns to this screen.
        finish()
      },
      TADA_SPLASH_HANDOFF_DELAY_MS
    )
  }

  companion object {
    private const val TADA_SPLASH_HANDOFF_DELAY_MS = 50L
  }
}
