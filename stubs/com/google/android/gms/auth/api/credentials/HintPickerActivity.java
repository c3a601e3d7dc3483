// Stand-in for Google Play Services Smart Lock: the picker where the user chooses a sign-in
// hint. It answers at once with the hint that a test or a run handed to setHint (RESULT_OK, the
// credential in the extra Credential.EXTRA_KEY), or with ACTIVITY_RESULT_NO_HINTS_AVAILABLE when
// none was handed. Declare it in the manifest.
package com.google.android.gms.auth.api.credentials;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class HintPickerActivity extends Activity {
    private static volatile Credential hint;

    /** The hint the next pickers answer with; null makes them report that none is available. */
    public static void setHint(Credential credential) {
        hint = credential;
    }

    static Intent createIntent(Context context, HintRequest request) {
        return new Intent(context, HintPickerActivity.class)
                .putExtra("accountTypes", request.getAccountTypes());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Credential credential = hint;
        if (credential != null) {
            setResult(RESULT_OK, new Intent().putExtra(Credential.EXTRA_KEY, credential));
        } else {
            setResult(CredentialsApi.ACTIVITY_RESULT_NO_HINTS_AVAILABLE);
        }
        finish();
    }
}
