/* Stand-in for android.arch.lifecycle, which no registry serves: own code, only what the support
 * library's Fragment and FragmentActivity (28.0.0) call. */
package android.arch.lifecycle;

public class MutableLiveData<T> extends LiveData<T> {

    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}
