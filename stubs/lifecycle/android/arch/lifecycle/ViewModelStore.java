/* Stand-in for android.arch.lifecycle, which no registry serves: own code, only what the support
 * library's Fragment and FragmentActivity (28.0.0) call. */
package android.arch.lifecycle;

/** The store of an owner's view models; nothing here makes view models, so it stays empty. */
public class ViewModelStore {

    /**
     * This does nothing, while the library's clear() calls onCleared on each view model it holds.
     */
    public void clear() {
    }
}
