/* Stand-in for android.arch.lifecycle, which no registry serves: own code, only what the support
 * library's Fragment and FragmentActivity (28.0.0) call. */
package android.arch.lifecycle;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

/**
 * A framework fragment without a view, added once to an activity, that hands the activity's own
 * lifecycle events to its LifecycleRegistry (when the activity is a LifecycleOwner).
 */
public class ReportFragment extends Fragment {

    private static final String TAG = "android.arch.lifecycle.ReportFragment";

    public static void injectIfNeededIn(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        if (fm.findFragmentByTag(TAG) == null) {
            fm.beginTransaction().add(new ReportFragment(), TAG).commit();
            fm.executePendingTransactions();
        }
    }

    /**
     * The library's dispatch also serves LifecycleRegistryOwner activities, and it also notifies a
     * process-lifecycle listener; this stub does neither.
     */
    private void dispatch(Lifecycle.Event event) {
        Activity activity = getActivity();
        if (activity instanceof LifecycleOwner) {
            Lifecycle lifecycle = ((LifecycleOwner) activity).getLifecycle();
            if (lifecycle instanceof LifecycleRegistry) {
                ((LifecycleRegistry) lifecycle).handleLifecycleEvent(event);
            }
        }
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dispatch(Lifecycle.Event.ON_CREATE);
    }

    @Override public void onStart() { super.onStart(); dispatch(Lifecycle.Event.ON_START); }

    @Override public void onResume() { super.onResume(); dispatch(Lifecycle.Event.ON_RESUME); }

    @Override public void onPause() { super.onPause(); dispatch(Lifecycle.Event.ON_PAUSE); }

    @Override public void onStop() { super.onStop(); dispatch(Lifecycle.Event.ON_STOP); }

    @Override public void onDestroy() { super.onDestroy(); dispatch(Lifecycle.Event.ON_DESTROY); }
}
