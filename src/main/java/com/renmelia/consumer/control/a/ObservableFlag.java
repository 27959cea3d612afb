package com.renmelia.consumer.control.a;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple observable boolean flag wrapper.
 * This is a singleton.
 */
public final class ObservableFlag {

    private static ObservableFlag instance;

    private boolean enabled = false;

    private List<WeakReference<StateListener>> listeners;

    private ObservableFlag(boolean initValue) {
        listeners = new ArrayList<WeakReference<StateListener>>();

        enabled = initValue;
    }

    /**
     * Returns an instance of the {@link ObservableFlag}
     *
     * @return An instance of the {@link ObservableFlag}
     */
    public static ObservableFlag getInstance() {
        if (instance == null) {
            instance = new ObservableFlag(false);
        }

        return instance;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    /**
     * Sets the value only when the given input is a different value,
     * notifies the listeners once and then drops them.
     *
     * @param enabled The new state
     */
    public void setEnabled(boolean enabled) {
        // XOR is true only when the new value differs from the current one, so setting the same
        // value again neither notifies nor drops listeners.
        if (this.enabled ^ enabled) {
            this.enabled = enabled;
            // Notify the listeners
            for (WeakReference<StateListener> ref : listeners) {
                // Weak references let a listener be garbage-collected while still in the list;
                // cleared ones are skipped.
                StateListener listener = ref.get();
                if (listener != null) {
                    listener.onStateChanged(this.enabled);
                }
            }
            // Listeners are one-shot: every entry, collected or not, is dropped after the first
            // change, so each is notified at most once.
            listeners.clear();
        }
    }

    public interface StateListener {
        public void onStateChanged(boolean enabled);
    }
}
