/* Stand-in for android.arch.lifecycle, which no registry serves: own code, only what the support
 * library's Fragment and FragmentActivity (28.0.0) call. */
package android.arch.lifecycle;

/** Holds a value (no observers: the support classes add none). */
public abstract class LiveData<T> {

    private T value;

    /**
     * There is no main-thread check here; the library's setValue throws when called off the main
     * thread.
     */
    protected void setValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
