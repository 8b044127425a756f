/* Stand-in for the support library's LoaderManager (module "loader", not in this build; it runs on
 * android.arch.lifecycle view models): the support Fragment and FragmentActivity name it in their
 * methods, so it must be there when they load. Only the members they call. */
package android.support.v4.app;

import android.arch.lifecycle.LifecycleOwner;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/** The loaders of an owner: nothing in the app starts one, so there is none to redeliver or dump. */
public class LoaderManager {

    public static LoaderManager getInstance(LifecycleOwner owner) {
        return new LoaderManager();
    }

    public void markForRedelivery() {
    }

    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    }
}
