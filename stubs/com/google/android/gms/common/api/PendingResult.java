// Stand-in for Google Play Services: a result that an API call delivers when it is done.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    /** Blocks until the result is there. */
    public abstract R await();
}
