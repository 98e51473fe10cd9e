// Stand-in for Compose's AndroidComposeView: the Android view that holds the root layout node.
package androidx.compose.ui.platform;

import android.content.Context;
import android.view.View;

import androidx.compose.ui.node.LayoutNode;

public class AndroidComposeView extends View {
    private final LayoutNode root;

    public AndroidComposeView(Context context, LayoutNode root) {
        super(context);
        this.root = root;
    }
}
