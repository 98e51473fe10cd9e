package com.bravemex.core.compose;

import android.graphics.RectF;
import android.view.View;

import com.bravemex.core.util.logging.TaggedLogger;

import java.lang.reflect.InvocationTargetException;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

public class ComposeTouchEncoder {
    private static final TaggedLogger logger = new TaggedLogger("ComposeTouchEncoder");
    private static final String EMPTY_BOX_POLICY_NAME = "EmptyBoxMeasurePolicy";
    private static final String SPACER_POLICY_NAME = "SpacerMeasurePolicy";

    /**
     * Children are scanned from last to first, so a later sibling containing the point wins over
     * earlier ones. An empty box or spacer hit is kept only as a fallback, and the fallback that
     * survives is the lowest-indexed one. Returns null when no placed child contains the point.
     */
    private static Object findTouchedNode(Object parent, Float x, Float y) throws InvocationTargetException, IllegalAccessException {
        Object[] nodes = ComposeUtils.getChildrenNodes(parent);
        Object matchingNode = null;
        for (int i = nodes.length - 1; i >= 0; i--) {
            Object node = nodes[i];
            if (node != null && ComposeUtils.isLayoutNodePlaced(node) && isPointInBounds(node, x, y)) {
                if (node.toString().contains(EMPTY_BOX_POLICY_NAME) || node.toString().contains(SPACER_POLICY_NAME)) {
                    matchingNode = node;
                    continue;
                }
                return node;
            }
        }
        return matchingNode;
    }

    /**
     * Coordinates are truncated to int, so 10.9 tests as 10. RectF.contains includes the left and
     * top edges but excludes the right and bottom ones.
     */
    private static boolean isPointInBounds(Object node, Float x, Float y) throws InvocationTargetException, IllegalAccessException {
        RectF bounds = ComposeUtils.getLayoutNodeBounds(node);
        return bounds.contains(x.intValue(), y.intValue());
    }

    /**
     * Traverses the Compose tree and builds a descriptor of what nodes were touched.
     * Empty box and spacer nodes are only used when no other child contains the touch.
     * @param x x coordinate for the touch
     * @param y y coordinate for the touch
     * @param view Compose view to traverse
     * @param contentBounds Bounds of the Compose view
     * @param redactedNodes List of redacted LayoutNodes
     * @param allowedNodes List of allowed LayoutNodes
     * @return Stack of LayoutNodeDescriptor, empty if the view is not a supported Compose view
     */
    public static Deque<LayoutNodeDescriptor> getComposeTouchPath(
            float x,
            float y,
            View view,
            RectF contentBounds,
            List<Object> redactedNodes,
            List<Object> allowedNodes) {
        // Used as a stack: push adds to the front, so the root ends up at the bottom and the
        // deepest touched node comes first.
        Deque<LayoutNodeDescriptor> path = new LinkedList<>();

        // Abort if not supported by implementation or not a compose view
        if (!ComposeUtils.isSupported() || !ComposeUtils.isAndroidComposeView(view))
            return path;

        // Convert the touch to coordinates relative to the content bounds.
        Float adjustedX = x - contentBounds.left;
        // For example, a touch at y 500 in content whose top is 120 becomes 380.
        Float adjustedY = y - contentBounds.top;

        // A FIFO queue of nodes below a redacted ancestor, held back until an allowed descendant
        // appears.
        Deque<LayoutNodeDescriptor> pendingPath = new LinkedList<>();
        // Stays true only while no node has been queued since the latest allowed node.
        Boolean previousWasAllowed = false;

        try {
            Object root = ComposeUtils.getRootNode(view);
            while (root != null) {
                LayoutNodeDescriptor descriptor = ComposeUtils.getNodeDescriptor(root, redactedNodes, allowedNodes);
                // A node without a descriptor adds nothing to the path, but the search still
                // descends into its touched child.
                if (descriptor == null) {
                    logger.warn("Could not extract LayoutNode descriptor.");
                    // If we cannot get this descriptor, try to look up deeper in Compose tree
                    root = findTouchedNode(root, adjustedX, adjustedY);
                    continue;
                }
                if (descriptor.isAllowed()) {
                    // Push Compose sub-tree to actual path
                    while (!pendingPath.isEmpty()) {
                        // Draining from the front keeps the queued nodes in depth order, with the
                        // deepest on top.
                        path.push(pendingPath.remove());
                    }
                    previousWasAllowed = true;
                }

                // A redacted node is queued rather than pushed. So is any node below one that no
                // allowed node has released yet.
                if (descriptor.isRedacted() || !pendingPath.isEmpty()) {
                    // Current path disallowed, will push to pending path
                    pendingPath.add(descriptor);
                    previousWasAllowed = false;
                } else {
                    // Current node is allowed to be pushed to actual path immediately
                    path.push(descriptor);
                }
                // The loop ends when no child contains the point.
                root = findTouchedNode(root, adjustedX, adjustedY);
            }

            // If nodes are still pending, mark the path as redacted
            if (!pendingPath.isEmpty()) {
                // One placeholder stands in for all unreleased nodes, which are not added
                // themselves.
                LayoutNodeDescriptor redactedDescriptor = new LayoutNodeDescriptor("redacted");
                redactedDescriptor.redact();
                path.push(redactedDescriptor);
                return path;
            }

            // Mark the top of the path as allowed
            if (!path.isEmpty() && previousWasAllowed) {
                LayoutNodeDescriptor branchRoot = path.peekFirst();
                if (branchRoot != null) {
                    branchRoot.allow();
                }
            }

        } catch (Throwable t) {
            // On any failure, the path built so far is returned and queued nodes are dropped.
            logger.error("Failed to process Jetpack Compose touch path", t);
        }
        return path;
    }
}
