/*
 * Builds small layout-node trees under a Compose view and checks the touch path the encoder
 * reports. The tests cover which nodes a point hits, deepest first, how redacted and allowed tags
 * reshape the path, and which node wins when an empty box and a spacer overlap.
 */
package com.bravemex.core.compose

import android.graphics.RectF
import android.view.View
import androidx.compose.ui.CombinedModifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutId
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.platform.AndroidComposeView
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsModifierCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Touch paths over a Compose view whose content starts 100 px down the screen. */
@RunWith(RobolectricTestRunner::class)
class ComposeTouchEncoderTest {
    /**
     * Marker policies: the tests expect each node's reported name to be its policy's class simple
     * name.
     */
    object BoxMeasurePolicy
    object ColumnMeasurePolicy
    object TextMeasurePolicy
    object EmptyBoxMeasurePolicy
    object SpacerMeasurePolicy

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Content starts at y 100, so a touch at screen y 120 lands at node y 20.
     */
    private val contentBounds = RectF(0f, 100f, 400f, 900f)

    private fun node(policy: Any, l: Int, t: Int, r: Int, b: Int, modifier: Any? = null, vararg children: LayoutNode) =
        LayoutNode(policy, modifier, Rect(l.toFloat(), t.toFloat(), r.toFloat(), b.toFloat()), *children)

    /**
     * Builds a semantics modifier holding one key, such as TestTag or Text, for the encoder to
     * read.
     */
    private fun semantics(key: String, value: Any) = SemanticsModifierCore(SemanticsConfiguration().apply { set(key, value) })

    private fun touch(x: Float, y: Float, view: View, redacted: List<Any> = listOf(), allowed: List<Any> = listOf()) =
        ComposeTouchEncoder.getComposeTouchPath(x, y, view, contentBounds, redacted, allowed).toList()

    private fun touch(x: Float, y: Float, root: LayoutNode, redacted: List<Any> = listOf(), allowed: List<Any> = listOf()) =
        touch(x, y, AndroidComposeView(context, root), redacted, allowed)

    @Test
    fun touchPathListsTouchedNodesDeepestFirst() {
        val label = node(TextMeasurePolicy, 5, 5, 60, 30, semantics("Text", listOf("Hello")))
        val card = node(ColumnMeasurePolicy, 10, 10, 110, 110,
            CombinedModifier(semantics("TestTag", "card"), LayoutId("cardId")), label)
        val root = node(BoxMeasurePolicy, 0, 0, 400, 800, null, card, node(BoxMeasurePolicy, 200, 0, 400, 800))
        // Screen point (20, 120) becomes node point (20, 20). It is inside the label (5..60,
        // 5..30), the card and the root, but not the right-hand box that starts at x 200.
        val path = touch(20f, 120f, root)
        assertEquals(listOf("TextMeasurePolicy", "ColumnMeasurePolicy", "BoxMeasurePolicy"), path.map { it.name })
        assertEquals("Hello", path[0].text)
        assertEquals("card", path[1].testTag)
        assertEquals("cardId", path[1].layoutId)
        assertEquals(1, touch(110f, 150f, root).size) // the right edge lies outside the card
        // A plain View, not a Compose view, yields an empty path.
        assertTrue(touch(20f, 120f, View(context)).isEmpty())
    }

    @Test
    fun redactedTagHidesNodesBelowUnlessAnAllowedDescendantReleasesThem() {
        fun root(innerTag: String) = node(BoxMeasurePolicy, 0, 0, 400, 800, null,
            node(ColumnMeasurePolicy, 0, 0, 200, 200, semantics("TestTag", "secret"),
                node(TextMeasurePolicy, 0, 0, 100, 100, semantics("TestTag", innerTag))))
        // Node point (50, 50) lies in all three nodes. With no allowed tag below it, the secret
        // column and everything under it collapse into one entry named redacted.
        val hidden = touch(50f, 150f, root("inner"), listOf("secret"), listOf("open"))
        assertEquals(listOf("redacted", "BoxMeasurePolicy"), hidden.map { it.name })
        assertTrue(hidden[0].isRedacted)
        // An allowed tag on the text node restores the real names along that path, while the
        // column keeps its redacted flag.
        val released = touch(50f, 150f, root("open"), listOf("secret"), listOf("open"))
        assertEquals(listOf("TextMeasurePolicy", "ColumnMeasurePolicy", "BoxMeasurePolicy"), released.map { it.name })
        assertTrue(released[0].isAllowed && released[1].isRedacted)
    }

    @Test
    fun emptyBoxAndSpacerServeOnlyAsFallbackAndTheFirstOneWins() {
        val root = node(BoxMeasurePolicy, 0, 0, 400, 800, null,
            node(TextMeasurePolicy, 0, 0, 50, 50),
            node(EmptyBoxMeasurePolicy, 0, 0, 100, 100),
            node(SpacerMeasurePolicy, 0, 0, 100, 100))
        // At (20, 20) the text node also contains the point, so it wins over the empty box and the
        // spacer that cover it too.
        assertEquals("TextMeasurePolicy", touch(20f, 120f, root)[0].name)
        // At (70, 70) only the empty box and the spacer contain the point, and the one listed
        // first is reported.
        assertEquals("EmptyBoxMeasurePolicy", touch(70f, 170f, root)[0].name)
    }
}
