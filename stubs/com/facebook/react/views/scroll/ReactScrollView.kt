// Stand-in for React Native's ReactScrollView: a fling runs its flingAnimator, and
// abortAnimation() stops the scrolling in progress.
package com.facebook.react.views.scroll

import android.animation.ValueAnimator
import android.content.Context
import android.widget.ScrollView

open class ReactScrollView(context: Context) : ScrollView(context) {
  val flingAnimator: ValueAnimator =
    ValueAnimator().apply { addUpdateListener { scrollTo(scrollX, it.animatedValue as Int) } }

  override fun fling(velocityY: Int) {
    flingAnimator.setIntValues(scrollY, scrollY + velocityY / 4)
    flingAnimator.start()
  }

  fun abortAnimation() {
    flingAnimator.cancel()
  }
}
