// Stand-in for Compose's LayoutNode: a measure policy, a modifier, its bounds in its parent and
// its children.
package androidx.compose.ui.node;

import androidx.compose.runtime.collection.MutableVector;
import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.graphics.Canvas;

public class LayoutNode {
    private final Object measurePolicy;
    private final Object modifier;
    // Every stand-in node counts as laid out and placed until something unplaces it.
    private boolean isPlaced = true;
    final Rect boundsInParent;
    LayoutNode parent;
    private final LayoutNode[] children;

    public LayoutNode(Object measurePolicy, Object modifier, Rect boundsInParent, LayoutNode... children) {
        this.measurePolicy = measurePolicy;
        this.modifier = modifier;
        this.boundsInParent = boundsInParent;
        this.children = children;
        for (LayoutNode child : children) {
            child.parent = this;
        }
    }

    // A stand-in node has no content of its own to draw.
    public void draw$ui_release(Canvas canvas) {
    }

    // Stand-in nodes have no z-index, so the children keep their order.
    public MutableVector<LayoutNode> getZSortedChildren() {
        return new MutableVector<>(children);
    }

    public Object getMeasurePolicy() {
        return measurePolicy;
    }

    public NodeCoordinator getInnerCoordinator$ui_release() {
        return new NodeCoordinator(this);
    }

    @Override
    public String toString() {
        return "LayoutNode measurePolicy: " + measurePolicy;
    }
}
