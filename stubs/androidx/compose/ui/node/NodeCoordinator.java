// Stand-in for Compose's NodeCoordinator: places a layout node in root coordinates.
package androidx.compose.ui.node;

import androidx.compose.ui.geometry.Rect;

public class NodeCoordinator {
    private final LayoutNode layoutNode;

    NodeCoordinator(LayoutNode layoutNode) {
        this.layoutNode = layoutNode;
    }

    // The node's bounds, moved by the offset of each ancestor in its own parent.
    public Rect touchBoundsInRoot() {
        float x = 0;
        float y = 0;
        for (LayoutNode ancestor = layoutNode.parent; ancestor != null; ancestor = ancestor.parent) {
            x += ancestor.boundsInParent.left;
            y += ancestor.boundsInParent.top;
        }
        Rect bounds = layoutNode.boundsInParent;
        return new Rect(bounds.left + x, bounds.top + y, bounds.right + x, bounds.bottom + y);
    }
}
