// Stand-in for the Helpshift SDK: shows and removes the campaign fragments.
package com.helpshift.campaigns.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public final class CampaignRegistry {
    private CampaignRegistry() {
    }

    /** Puts the fragment into the container; a back stack name makes Back return from it. */
    public static void showFragment(FragmentManager fragmentManager, int containerId, Fragment fragment, String tag,
                                    String backStackName, boolean animate) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, fragment, tag);
        if (backStackName != null) {
            transaction.addToBackStack(backStackName);
        }
        transaction.commitAllowingStateLoss();
    }

    public static void removeFragment(FragmentManager fragmentManager, Fragment fragment) {
        fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
    }
}
