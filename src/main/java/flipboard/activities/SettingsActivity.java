/*
 * Hosts a stack of SettingsFragment pages in one container. Each page is pushed by
 * showSettingsPage, and its back-stack entry name doubles as the fragment tag, so
 * unregisterReceivers can find the top fragment from the top entry's name. A broadcast receiver,
 * registered only between onResume and onPause, pushes a new page when a settings-change action
 * arrives. setPendingResult stores a request/result pair, and onBackPressed hands it to the
 * fragment uncovered by the next pop.
 */
package flipboard.activities;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import flipboard.gui.actionbar.FLToolbar;
import flipboard.resources.R;
import flipboard.toolbox.usage.UsageEvent;

public class SettingsActivity extends BaseActivity {

    private final IntentFilter filter = new IntentFilter();
    private BroadcastReceiver receiver;
    FLToolbar toolbar;

    /**
     * Set by setPendingResult and cleared once the codes have been delivered. The codes keep their
     * last values in between.
     */
    private boolean pendingResult = false;
    private int requestCode = -1;
    private int resultCode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container_with_toolbar_inverted);
        toolbar = (FLToolbar) findViewById(R.id.toolbar);
        toolbar.setupToolbar();
        setToolbar(toolbar);

        filter.addAction("fl_settings_change");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("fl_settings_change".equals(intent.getAction())) {
                    showSettingsPage(intent);
                } else {
                    onBackPressed();
                }
            }
        };
        // After a recreation the fragment manager restores the back stack itself, so pushing the
        // first page again would duplicate it.
        if (savedInstanceState == null) {
            showSettingsPage(getIntent());
        }
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "settings")
                .submit();
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                SettingsFragment fragment = unregisterReceivers();
                if(fragment != null) {
                    // Section key 1 gets the notifications title, and every other key gets the
                    // general settings title.
                    toolbar.setTitle(fragment.sectionKey == 1 ? R.string.settings_notifications_title : R.string.settings_vc_title);
                }
            }
        });
    }

    void showSettingsPage(Intent intent) {
        // When the extra is absent the key stays 0. A key of 1 yields tag and back-stack name "1",
        // which unregisterReceivers later uses to find this fragment.
        int sectionKey = 0;
        if (intent.hasExtra("pref_section_key")) {
            sectionKey = intent.getIntExtra("pref_section_key", -1);
        }
        String dialog = null;
        if (intent.hasExtra("pref_dialog")) {
            dialog = intent.getStringExtra("pref_dialog");
        }
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, SettingsFragment.newInstance(sectionKey, dialog), String.valueOf(sectionKey))
                .addToBackStack(String.valueOf(sectionKey))
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    public void onBackPressed() {
        // The last page is never popped, which would leave an empty container; the activity
        // finishes instead.
        if (getFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            getFragmentManager().popBackStack();
            if (pendingResult) {
                // popBackStack is asynchronous, so the pop is forced here so that the lookup
                // returns the revealed fragment, not the one being removed.
                getFragmentManager().executePendingTransactions();
                SettingsFragment f = unregisterReceivers();
                // The stored codes reach the fragment with no data Intent.
                f.onActivityResult(requestCode, resultCode, null);
                pendingResult = false;
            }
        }
    }

    /**
     * Returns the fragment of the top back-stack entry, or null when the stack is empty. The cast
     * assumes every tagged page is a SettingsFragment.
     */
    private SettingsFragment unregisterReceivers() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            return null;
        }
        String key = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName();
        return (SettingsFragment) getFragmentManager().findFragmentByTag(key);
    }

    public void setPendingResult(int requestCode, int resultCode) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        pendingResult = true;
    }

    @Override
    public String getScreenName() {
        return "settings";
    }

}
