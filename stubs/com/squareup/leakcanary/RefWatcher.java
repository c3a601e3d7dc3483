// Stand-in for LeakCanary: watches objects that should be garbage collected; the activities
// that were destroyed but are still reachable are readable through getRetained().
package com.squareup.leakcanary;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class RefWatcher {
    private final List<WeakReference<Object>> watched = new ArrayList<>();

    public synchronized void watch(Object watchedReference) {
        watched.add(new WeakReference<>(watchedReference));
    }

    /** The watched objects not yet collected. */
    public synchronized List<Object> getRetained() {
        List<Object> retained = new ArrayList<>();
        for (Iterator<WeakReference<Object>> it = watched.iterator(); it.hasNext(); ) {
            Object object = it.next().get();
            if (object == null) {
                it.remove();
            } else {
                retained.add(object);
            }
        }
        return retained;
    }
}
