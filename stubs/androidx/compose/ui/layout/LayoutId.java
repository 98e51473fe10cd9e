// Stand-in for Compose's LayoutId modifier: tags a layout node with a layout id.
package androidx.compose.ui.layout;

public class LayoutId {
    private final Object layoutId;

    public LayoutId(Object layoutId) {
        this.layoutId = layoutId;
    }
}
