// Stand-in for Compose's CombinedModifier: two modifiers chained as outer and inner.
package androidx.compose.ui;

public class CombinedModifier {
    private final Object outer;
    private final Object inner;

    public CombinedModifier(Object outer, Object inner) {
        this.outer = outer;
        this.inner = inner;
    }
}
