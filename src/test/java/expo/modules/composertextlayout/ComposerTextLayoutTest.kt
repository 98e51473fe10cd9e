/*
 * Starts MainActivity, adds a ReactEditText with view id 42, and calls ComposerTextLayout's
 * showKeyboard and install through the React host, recording every event the React context emits.
 * The xhdpi qualifier fixes the density at 2, so pixel sizes halve when converted to dip.
 */
package expo.modules.composertextlayout

import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.calrodor.mazeapp.MainActivity
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.views.textinput.ReactEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputMethodManager
import org.robolectric.shadows.ShadowLog

/** An input method that serves the focused view, which Robolectric's own shadow never does. */
@Implements(InputMethodManager::class)
class ServingInputMethodManager : ShadowInputMethodManager() {
  /**
   * A view counts as served exactly when it has focus.
   */
  @Implementation
  public override fun isActive(view: View) = view.hasFocus()
}

/** ComposerTextLayout's functions, called by name through the React host of the started app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi", shadows = [ServingInputMethodManager::class])
class ComposerTextLayoutTest {
  private lateinit var host: ReactHost
  private lateinit var input: ReactEditText
  private val events = ArrayList<Pair<String, Any?>>()

  @Before
  fun startApp() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    host = (activity.application as ReactApplication).reactHost
    host.reactContext.eventListener = { name, body -> events += name to body }
    // Calls pass this id as a Double, while events report it as the Int target.
    input = ReactEditText(activity).apply { id = 42 }
    activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(input, 300, ViewGroup.LayoutParams.WRAP_CONTENT)
    // The window gains focus, and queued main-thread work runs before any test calls.
    controller.windowFocusChanged(true)
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun call(function: String, vararg args: Any?) =
    (host.call("ComposerTextLayout", function, *args) as ReactHost.JsPromise).value

  @Test
  fun showKeyboardOnlyForAFocusedShownInput() {
    // An unfocused input gives false and a focused one gives true. An unknown id, or an input with
    // showSoftInputOnFocus off, gives false.
    assertEquals(false, call("showKeyboard", 42.0))
    input.requestFocus()
    assertEquals(true, call("showKeyboard", 42.0))
    assertEquals(false, call("showKeyboard", 7.0))
    input.showSoftInputOnFocus = false
    assertEquals(false, call("showKeyboard", 42.0))
  }

  /**
   * Content size in dip is compound padding plus the text layout size, divided by 2 for xhdpi. For
   * example, 8 + 284 + 8 = 300 px gives 150.
   */
  private fun expectedSize(): Map<String, Double> {
    val layout = input.layout
    return mapOf(
      "width" to (input.compoundPaddingLeft + layout.width + input.compoundPaddingRight) / 2.0,
      "height" to (input.compoundPaddingTop + layout.height + input.compoundPaddingBottom) / 2.0,
    )
  }

  @Test
  fun installSendsContentSizeInDipWhenItChanges() {
    // An unknown id returns false. Installing on id 42 with true sends the current size at once.
    assertEquals(false, call("install", 7.0, false))
    assertEquals(true, call("install", 42.0, true))
    // The watcher is stored as a tag on the input, which lets a later install find it and reuse
    // it.
    val watcher = input.getTag(R.id.tada_composer_content_size_watcher)
    assertNotNull(watcher)
    assertEquals(listOf("topContentSizeChange" to mapOf("contentSize" to expectedSize(), "target" to 42)), events)
    assert(ShadowLog.getLogsForTag("ComposerTextLayout").isNotEmpty())

    // A pre-draw pass with no size change, and a repeat install, send nothing and keep the same
    // watcher.
    input.viewTreeObserver.dispatchOnPreDraw()
    assertEquals(true, call("install", 42.0, false))
    assertSame(watcher, input.getTag(R.id.tada_composer_content_size_watcher))
    assertEquals(1, events.size)

    // Three lines grow the layout. After the looper runs, the next pre-draw sends one event with
    // the new size.
    input.setText("one\ntwo\nthree")
    shadowOf(Looper.getMainLooper()).idle()
    input.viewTreeObserver.dispatchOnPreDraw()
    assertEquals(2, events.size)
    assertEquals(mapOf("contentSize" to expectedSize(), "target" to 42), events[1].second)
  }
}
