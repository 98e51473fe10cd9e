// Stand-in for Compose's SemanticsModifierCore: a modifier carrying a semantics configuration.
package androidx.compose.ui.semantics;

public class SemanticsModifierCore {
    private final SemanticsConfiguration semanticsConfiguration;

    public SemanticsModifierCore(SemanticsConfiguration semanticsConfiguration) {
        this.semanticsConfiguration = semanticsConfiguration;
    }

    public SemanticsConfiguration getSemanticsConfiguration() {
        return semanticsConfiguration;
    }
}
