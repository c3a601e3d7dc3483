// Stand-in for the Helpshift SDK: one campaign's detail, named by the "campaignId" argument.
// The stand-in draws nothing.
package com.helpshift.campaigns.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class CampaignDetailFragment extends Fragment {
    public static CampaignDetailFragment newInstance(Bundle arguments) {
        CampaignDetailFragment fragment = new CampaignDetailFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public String getCampaignId() {
        Bundle arguments = getArguments();
        return arguments == null ? null : arguments.getString("campaignId");
    }
}
