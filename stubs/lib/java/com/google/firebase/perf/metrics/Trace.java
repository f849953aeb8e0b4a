// Stand-in for Firebase Performance Monitoring's Trace (not served by any registry): measures the
// time between start and stop and keeps it; nothing is sent.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;

public class Trace {
    public final String name;
    private long startedAt = -1;
    public long durationMs = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startedAt = SystemClock.elapsedRealtime();
    }

    public void stop() {
        if (startedAt >= 0) {
            durationMs = SystemClock.elapsedRealtime() - startedAt;
        }
    }
}
