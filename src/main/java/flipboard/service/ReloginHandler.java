/*
 * Asks the user to log in again to a service, on the UI thread and only while the current activity
 * is resumed. For Facebook it lays an authentication fragment over the activity's content view.
 * For any other service it starts the login activity with the service name. Subclasses supply the
 * activity, and the handler itself is the Flap callback given to the fragment.
 */
package flipboard.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import flipboard.activities.FacebookAuthenticateFragment;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.ServiceLoginActivity;

import java.util.Map;

public abstract class ReloginHandler implements Flap.Callback<Map<String, Object>> {
    public void showRelogin(final String service, final String message) {
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlipboardActivity activity = getActivity();
                // When the activity is null or paused, the request is dropped. No fragment is
                // committed and no activity is started from a screen that is not in the
                // foreground.
                if (activity != null && activity.isResumed()) {
                    Fragment fragment = createReloginFragment(service, message);
                    if (fragment != null) {
                        activity.getSupportFragmentManager().beginTransaction()
                                .add(android.R.id.content, fragment)
                                .commit();
                    } else {
                        Intent intent = new Intent(activity, ServiceLoginActivity.class);
                        intent.putExtra("service", service);
                        intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                        activity.startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Returns null for every service except "facebook", which makes showRelogin fall back to
     * starting the login activity.
     */
    Fragment createReloginFragment(String service, String message) {
        Fragment result = null;
        if ("facebook".equals(service)) {
            Bundle args = new Bundle();
            args.putSerializable("fragmentAction", FacebookAuthenticateFragment.FragmentAction.RELOGIN_TO_FACEBOOK_SERVICE);
            args.putSerializable("errorMessage", message);
            args.putBoolean("requestingPublishPermissions", true);

            FacebookAuthenticateFragment fragment = new FacebookAuthenticateFragment();
            fragment.setArguments(args);
            fragment.setCallback(this, message);
            result = fragment;
        }
        return result;
    }

    protected abstract FlipboardActivity getActivity();
}
