// Stand-in for Firebase Performance Monitoring: one timed trace with its attributes and
// counters; stopping it hands it to FirebasePerformance.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;

import com.google.firebase.perf.FirebasePerformance;

import java.util.HashMap;
import java.util.Map;

public class Trace {
    private final String name;
    private final Map<String, String> attributes = new HashMap<>();
    private final Map<String, Long> metrics = new HashMap<>();
    private long startTime = -1;
    private long stopTime = -1;

    public Trace(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized void start() {
        if (startTime < 0) {
            startTime = SystemClock.elapsedRealtime();
        }
    }

    public void stop() {
        synchronized (this) {
            if (startTime < 0 || stopTime >= 0) {
                return;
            }
            stopTime = SystemClock.elapsedRealtime();
        }
        FirebasePerformance.traceStopped(this);
    }

    public synchronized void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public synchronized Map<String, String> getAttributes() {
        return new HashMap<>(attributes);
    }

    public synchronized void incrementMetric(String metricName, long incrementBy) {
        Long current = metrics.get(metricName);
        metrics.put(metricName, (current == null ? 0L : current) + incrementBy);
    }

    public synchronized long getLongMetric(String metricName) {
        Long value = metrics.get(metricName);
        return value == null ? 0L : value;
    }

    /** Milliseconds from start to stop; -1 while the trace runs. */
    public synchronized long getDurationMs() {
        return stopTime < 0 ? -1 : stopTime - startTime;
    }
}
