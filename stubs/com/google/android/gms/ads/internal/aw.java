// Stand-in for Google Mobile Ads internals: the ads module's registry; i() gives its crash
// reporter, which keeps every report in memory, readable through getReports().
package com.google.android.gms.ads.internal;

import java.util.ArrayList;
import java.util.List;

public final class aw {
    private static final Reporter REPORTER = new Reporter();

    private aw() {
    }

    public static Reporter i() {
        return REPORTER;
    }

    public static final class Reporter {
        private final List<String> reports = new ArrayList<>();

        /** Keeps an exception raised at the named place. */
        public synchronized void a(Throwable throwable, String where) {
            reports.add(where + ": " + throwable);
        }

        public synchronized List<String> getReports() {
            return new ArrayList<>(reports);
        }
    }
}
