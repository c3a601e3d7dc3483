// Stand-in for Google Play Services Smart Lock: saves, finds and deletes the app's sign-in
// credentials. The store is kept in memory for the process: a request answers with the
// credential saved last, or fails with SIGN_IN_REQUIRED when none is saved; a save needs no
// confirmation from the user.
package com.google.android.gms.auth.api.credentials;

import android.app.Activity;
import android.app.PendingIntent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

public class CredentialsClient {
    private static final List<Credential> saved = new ArrayList<>();

    private final Activity activity;

    CredentialsClient(Activity activity) {
        this.activity = activity;
    }

    public Task<CredentialRequestResponse> request(CredentialRequest request) {
        TaskCompletionSource<CredentialRequestResponse> source = new TaskCompletionSource<>();
        Credential credential = null;
        synchronized (saved) {
            // With several matches the last one wins here; Smart Lock instead fails with a
            // resolution that opens its account picker.
            for (Credential candidate : saved) {
                // A request without password support only takes credentials that carry none.
                if (request.isPasswordLoginSupported() || candidate.getPassword() == null) {
                    credential = candidate;
                }
            }
        }
        if (credential != null) {
            source.setResult(new CredentialRequestResponse(credential));
        } else {
            source.setException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "No saved credentials")));
        }
        return source.getTask();
    }

    public PendingIntent getHintPickerIntent(HintRequest request) {
        return PendingIntent.getActivity(activity, 0, HintPickerActivity.createIntent(activity, request),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public Task<Void> save(Credential credential) {
        synchronized (saved) {
            saved.remove(credential);
            saved.add(credential);
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    public Task<Void> delete(Credential credential) {
        boolean removed;
        synchronized (saved) {
            removed = saved.remove(credential);
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (removed) {
            source.setResult(null);
        } else {
            source.setException(new ApiException(new Status(CommonStatusCodes.ERROR, "Credential not found")));
        }
        return source.getTask();
    }
}
