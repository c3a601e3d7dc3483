// Stand-in for the Samsung account app (package com.osp.app.signin), which the app calls by
// intent: the account screen (AccountView) and the action
// com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN. With no Samsung account on the device it
// answers both at once with a cancel. A run declares it under that package, e.g. with
// Robolectric's ShadowPackageManager.
package com.osp.app.signin;

import android.app.Activity;
import android.os.Bundle;

public class AccountView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
