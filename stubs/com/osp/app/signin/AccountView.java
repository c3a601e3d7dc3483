// Stand-in for the Samsung account app (package com.osp.app.signin), which the app calls by
// intent. It answers both calls at once: the account screen (AccountView) with
// is_agree_to_disclaimer, and the action com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN with
// access_token and api_server_url, using the account a test or a run handed to setAccount; with
// none it reports a cancel. A run declares it under that package, e.g. with Robolectric's
// ShadowPackageManager.
package com.osp.app.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AccountView extends Activity {
    public static final String ACTION_REQUEST_ACCESS_TOKEN = "com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN";

    private static volatile String accessToken;
    private static volatile String apiServerUrl;

    /** The account the next calls answer with; a null token makes them report a cancel. */
    public static void setAccount(String token, String serverUrl) {
        accessToken = token;
        apiServerUrl = serverUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String token = accessToken;
        if (token == null) {
            setResult(RESULT_CANCELED);
        } else if (ACTION_REQUEST_ACCESS_TOKEN.equals(getIntent().getAction())) {
            Intent result = new Intent().putExtra("access_token", token);
            String[] additional = getIntent().getStringArrayExtra("additional");
            if (additional != null && apiServerUrl != null) {
                for (String key : additional) {
                    if ("api_server_url".equals(key)) {
                        result.putExtra("api_server_url", apiServerUrl);
                    }
                }
            }
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("is_agree_to_disclaimer", true));
        }
        finish();
    }
}
