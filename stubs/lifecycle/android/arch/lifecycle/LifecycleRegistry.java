/* Stand-in for android.arch.lifecycle, which no registry serves: own code, only what the support
 * library's Fragment and FragmentActivity (28.0.0) call. */
package android.arch.lifecycle;

/** A lifecycle whose state follows the events handed to it (or is marked outright). */
public class LifecycleRegistry extends Lifecycle {

    private State state = State.INITIALIZED;

    /**
     * The owner is ignored here, while the library's registry keeps a weak reference to it.
     */
    public LifecycleRegistry(LifecycleOwner owner) {
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    public void markState(State state) {
        this.state = state;
    }

    /** The state after an event: create and stop leave CREATED, start and pause STARTED. */
    public void handleLifecycleEvent(Event event) {
        switch (event) {
            case ON_CREATE: case ON_STOP: state = State.CREATED; break;
            case ON_START: case ON_PAUSE: state = State.STARTED; break;
            case ON_RESUME: state = State.RESUMED; break;
            case ON_DESTROY: state = State.DESTROYED; break;
        }
    }
}
