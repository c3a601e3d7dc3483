// Stand-in for Google Play Services Smart Lock: result codes of the credential pickers.
package com.google.android.gms.auth.api.credentials;

public interface CredentialsApi {
    int ACTIVITY_RESULT_OTHER_ACCOUNT = 1001;
    int ACTIVITY_RESULT_NO_HINTS_AVAILABLE = 1002;
}
