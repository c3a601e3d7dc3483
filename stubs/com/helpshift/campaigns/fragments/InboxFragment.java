// Stand-in for the Helpshift SDK: the list of campaigns in the inbox. The stand-in draws no
// list and adds no menu items.
package com.helpshift.campaigns.fragments;

import android.support.v4.app.Fragment;
import android.view.Menu;

public class InboxFragment extends Fragment {
    public static InboxFragment newInstance() {
        return new InboxFragment();
    }

    public void updateMenu(Menu menu) {
    }
}
