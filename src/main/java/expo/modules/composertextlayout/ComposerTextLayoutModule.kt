/*
 * Gives JavaScript two async functions that run on the main thread against a text input found by
 * view tag. One asks for the soft keyboard; the other installs a content-size watcher and measures
 * at once.
 */
package expo.modules.composertextlayout

import android.content.Context
import android.view.inputmethod.InputMethodManager
import com.facebook.react.views.textinput.ReactEditText
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ComposerTextLayoutModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ComposerTextLayout")

    AsyncFunction("showKeyboard") { viewTag: Int ->
      val input = appContext.findView<ReactEditText>(viewTag)
      // If any check fails, the function returns false without calling the input method manager.
      // The keyboard is asked for only for a focused, visible input in a focused window.
      if (
        input == null ||
        !input.isAttachedToWindow ||
        !input.hasWindowFocus() ||
        !input.hasFocus() ||
        !input.showSoftInputOnFocus ||
        !input.isShown
      ) {
        return@AsyncFunction false
      }

      val inputMethodManager =
        input.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      return@AsyncFunction inputMethodManager.isActive(input) &&
        inputMethodManager.showSoftInput(input, 0)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("install") { viewTag: Int, debug: Boolean ->
      val input = appContext.findView<ReactEditText>(viewTag) ?: return@AsyncFunction false
      // Reusing the watcher stored in the view's tag means repeated installs do not add more
      // listeners to the same input.
      val watcher =
        input.getTag(R.id.tada_composer_content_size_watcher) as? ComposerContentSizeWatcher
          ?: ComposerContentSizeWatcher(input).also {
            input.setTag(R.id.tada_composer_content_size_watcher, it)
          }
      watcher.debug = debug
      input.setContentSizeWatcher(watcher)
      watcher.onLayout()
      true
    }.runOnQueue(Queues.MAIN)
  }
}
