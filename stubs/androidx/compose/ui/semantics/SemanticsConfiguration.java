// Stand-in for Compose's SemanticsConfiguration: semantics properties such as TestTag and Text.
package androidx.compose.ui.semantics;

import java.util.HashMap;

public class SemanticsConfiguration {
    private final HashMap<Object, Object> props = new HashMap<>();

    public void set(Object key, Object value) {
        props.put(key, value);
    }
}
