// Stand-in for Firebase Performance Monitoring: one timed trace with its attributes and
// counters; with no Firebase server they are not sent anywhere.
package com.google.firebase.perf.metrics;

public class Trace {

    public void stop() {
    }

    public void putAttribute(String attribute, String value) {
    }

    public void incrementMetric(String metricName, long incrementBy) {
    }
}
