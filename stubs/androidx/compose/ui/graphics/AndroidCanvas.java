// Stand-in for Compose's AndroidCanvas: a Compose canvas over an Android canvas.
package androidx.compose.ui.graphics;

public class AndroidCanvas implements Canvas {
    private android.graphics.Canvas internalCanvas;
}
