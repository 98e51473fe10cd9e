// Stand-in for Compose's MutableVector: a list backed by its content array.
package androidx.compose.runtime.collection;

public class MutableVector<T> {
    private final T[] content;

    public MutableVector(T[] content) {
        this.content = content;
    }
}
