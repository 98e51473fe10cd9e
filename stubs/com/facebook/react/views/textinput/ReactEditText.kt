// Stand-in for React Native's ReactEditText: an EditText that tells its ContentSizeWatcher on layout.
package com.facebook.react.views.textinput

import android.content.Context
import android.widget.EditText

open class ReactEditText(context: Context) : EditText(context) {
  private var contentSizeWatcher: ContentSizeWatcher? = null

  fun setContentSizeWatcher(watcher: ContentSizeWatcher?) {
    contentSizeWatcher = watcher
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    contentSizeWatcher?.onLayout()
  }
}
