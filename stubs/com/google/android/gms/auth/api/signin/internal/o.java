// Stand-in for Google Play Services sign-in internals: one call run against the sign-in client,
// whose result arrives through setResult.
package com.google.android.gms.auth.api.signin.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.CountDownLatch;

abstract class o extends PendingResult<Result> {
    private final GoogleApiClient apiClient;
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile Result result;

    o(GoogleApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /** The result that reports a failure with the given status. */
    protected abstract Result a(Status status);

    /** Runs the call against the connected client. */
    protected abstract void a(Api.Client client) throws RemoteException;

    final void setResult(Result callResult) {
        result = callResult;
        done.countDown();
    }

    @Override
    public final Result await() {
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return a(new Status(com.google.android.gms.common.api.CommonStatusCodes.INTERNAL_ERROR));
        }
        return result;
    }
}
