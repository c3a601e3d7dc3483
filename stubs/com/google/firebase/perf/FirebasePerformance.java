// Stand-in for Firebase Performance Monitoring: starts traces; there is no Firebase server, so
// what they measure goes nowhere.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {

    public static Trace startTrace(String traceName) {
        return new Trace();
    }
}
