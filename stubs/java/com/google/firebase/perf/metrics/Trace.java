/*
 * Stand-in for a Firebase Performance trace: keeps its attributes and metrics and logs them
 * through android.util.Log when it stops.
 */
package com.google.firebase.perf.metrics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class Trace {

    private final String mName;
    private final Map<String, String> mAttributes = new HashMap<>();
    private final Map<String, Long> mMetrics = new HashMap<>();
    private long mStart;

    public Trace(String name) {
        mName = name;
    }

    public void start() {
        mStart = System.currentTimeMillis();
    }

    public void stop() {
        Log.i("FirebasePerformance", mName + " " + (System.currentTimeMillis() - mStart) + " ms " + mAttributes + " " + mMetrics);
    }

    public void putAttribute(String name, String value) {
        mAttributes.put(name, value);
    }

    public synchronized void incrementMetric(String name, long by) {
        mMetrics.merge(name, by, Long::sum);
    }
}
