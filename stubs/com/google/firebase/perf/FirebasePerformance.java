// Stand-in for Firebase Performance Monitoring: starts traces and keeps the stopped ones in
// memory, readable through getStoppedTraces().
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.List;

public class FirebasePerformance {
    private static final List<Trace> stopped = new ArrayList<>();

    public static Trace startTrace(String traceName) {
        Trace trace = new Trace(traceName);
        trace.start();
        return trace;
    }

    /** Called by a trace when it stops. */
    public static void traceStopped(Trace trace) {
        synchronized (stopped) {
            stopped.add(trace);
        }
    }

    public static List<Trace> getStoppedTraces() {
        synchronized (stopped) {
            return new ArrayList<>(stopped);
        }
    }
}
