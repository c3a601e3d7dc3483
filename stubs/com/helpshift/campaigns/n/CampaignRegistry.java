// Stand-in for the Helpshift SDK: finds the inbox fragment (the fragment that listens to the
// campaign views) that holds a campaign fragment.
package com.helpshift.campaigns.n;

import android.support.v4.app.Fragment;

import com.helpshift.campaigns.listeners.CampaignViewListener;

public final class CampaignRegistry {
    private CampaignRegistry() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T findInboxFragment(Fragment fragment) {
        Fragment current = fragment == null ? null : fragment.getParentFragment();
        while (current != null) {
            if (current instanceof CampaignViewListener) {
                return (T) current;
            }
            current = current.getParentFragment();
        }
        return null;
    }
}
