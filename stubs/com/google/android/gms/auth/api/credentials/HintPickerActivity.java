// Stand-in for Google Play Services Smart Lock: the picker where the user chooses a sign-in
// hint. With no saved hint on the device it answers at once with
// ACTIVITY_RESULT_NO_HINTS_AVAILABLE. Declare it in the manifest.
package com.google.android.gms.auth.api.credentials;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class HintPickerActivity extends Activity {

    static Intent createIntent(Context context, HintRequest request) {
        return new Intent(context, HintPickerActivity.class)
                .putExtra("accountTypes", request.getAccountTypes());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(CredentialsApi.ACTIVITY_RESULT_NO_HINTS_AVAILABLE);
        finish();
    }
}
