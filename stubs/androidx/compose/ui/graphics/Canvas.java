// Stand-in for Compose's Canvas interface, the type that layout nodes draw into.
package androidx.compose.ui.graphics;

public interface Canvas {
}
