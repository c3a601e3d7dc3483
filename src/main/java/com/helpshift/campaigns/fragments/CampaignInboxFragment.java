/*
 * Hosts the campaign inbox screen, placing an InboxFragment and a CampaignDetailFragment either in
 * one shared container or, when dual pane, in separate inbox and detail containers. onViewCreated
 * reads the launch source from the arguments to decide whether to open straight onto a given
 * campaign. After that, the selection and removal callbacks drive the detail pane. The
 * campaignSelected flag and campaignId are shared state: they decide which campaign
 * showDetailFragment opens and whether updateSelectionView shows the select-campaign placeholder.
 * All fragment changes go through CampaignRegistry.
 */
package com.helpshift.campaigns.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.helpshift.R;
import com.helpshift.campaigns.listeners.CampaignViewListener;
import com.helpshift.campaigns.util.CampaignRegistry;
import com.helpshift.settings.SdkSettings;

public class CampaignInboxFragment extends ToolbarFragment implements CampaignViewListener {

    /**
     * Toolbar looked up in the host activity; when it is null, setToolbarTitle falls back to the
     * support action bar.
     */
    private Toolbar toolbar2;
    /**
     * Set when a campaign is picked and cleared when its detail is removed in dual pane;
     * onViewCreated reads it to reopen the detail when this instance's view is rebuilt.
     */
    private boolean campaignSelected;
    private String campaignId;

    public CampaignInboxFragment() {
    }

    public static CampaignInboxFragment newInstance(Bundle bundle) {
        CampaignInboxFragment campaignInboxFragment = new CampaignInboxFragment();
        campaignInboxFragment.setArguments(bundle);
        return campaignInboxFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.hs__campaign_inbox_fragment, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar2 = (Toolbar) findActivity(this).findViewById(R.id.toolbar);

        int launchSource = 0;
        Bundle bundle = getArguments();
        if (bundle != null) {
            launchSource = bundle.getInt("launch_source", 0);
        }

        // These launch sources open directly on the campaign passed in the arguments
        if (launchSource == 1 || launchSource == 3) {

            // bundle cannot be null here, since launchSource only leaves its default of 0 when the
            // arguments were read. In dual pane the inbox list is shown beside the detail.
            if (isDualPane()) {
                showInboxFragment();
            }
            campaignId = bundle.getString("campaignId");
            showDetailFragment(false);
        } else {
            showInboxFragment();
            // Restores the detail of the campaign chosen before the view was recreated.
            if (campaignSelected) {
                showDetailFragment(true);
            }
        }

        this.updateSelectionView();

        // hideLogo is a boxed Boolean, so it is checked for null before unboxing to avoid a
        // NullPointerException.
        Boolean hideLogo = SdkSettings.getInstance().config.hideLogo;
        if (hideLogo != null && hideLogo) {
            ImageView iv = (ImageView) view.findViewById(R.id.hs_logo);
            iv.setVisibility(View.GONE);
        }
    }

    private void showInboxFragment() {
        Fragment inboxFragment = getSupportManager().findFragmentById(R.id.inbox_fragment_container);
        if (inboxFragment == null) {
            addInboxFragment();
        } else if (isScreenLarge()) {
            if (!(inboxFragment instanceof InboxFragment)) {
                popBackStackIfNeeded();
                addInboxFragment();
            }
        }
    }

    private void addInboxFragment() {
        String tag = InboxFragment.class.getName();
        InboxFragment inboxFragment = InboxFragment.newInstance();
        CampaignRegistry.showFragment(getSupportManager(), R.id.inbox_fragment_container, inboxFragment, tag, null, false);
    }

    private void showDetailFragment(boolean addToBackStack) {
        Bundle bundle = new Bundle();
        bundle.putString("campaignId", campaignId);

        String tag = CampaignDetailFragment.class.getName();
        CampaignDetailFragment fragment;

        // A detail fragment is built only when none with this tag exists, except on large screens,
        // where one is always rebuilt for the current campaignId.
        if (getSupportManager().findFragmentByTag(tag) == null || isScreenLarge()) {
            fragment = CampaignDetailFragment.newInstance(bundle);
            if (isDualPane()) {
                CampaignRegistry.showFragment(getSupportManager(), R.id.detail_fragment_container, fragment, tag, null, false);
            } else {
                // A back stack name is passed only for user selections, not for launches that open
                // directly on a campaign.
                String inboxTag = null;
                if (addToBackStack) {
                    inboxTag = CampaignInboxFragment.class.getName();
                }
                CampaignRegistry.showFragment(getSupportManager(), R.id.inbox_fragment_container, fragment, tag, inboxTag, false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        enableToolbarElevation(true);
    }

    public void updateSelectionView() {

        View root = this.getView();
        View selectCampaignView = null;

        if (root != null) {
            selectCampaignView = root.findViewById(R.id.select_campaign_view);
        }

        // Has no effect before the view exists or outside dual pane. The placeholder is visible
        // exactly when no campaign is selected.
        if (isDualPane() && selectCampaignView != null) {
            if (campaignSelected) {
                this.setViewVisibility(false, selectCampaignView);
            } else {
                this.setViewVisibility(true, selectCampaignView);
            }
        }

    }

    public void setViewVisibility(boolean visible, View view) {
        if (view == null) {
            return;
        }
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public void setToolbarTitle(String title) {
        if (toolbar2 != null) {
            toolbar2.setTitle(title);
        } else {
            // This fallback requires the host activity to be an AppCompatActivity.
            android.support.v7.app.ActionBar ab = ((android.support.v7.app.AppCompatActivity)findActivity(this)).getSupportActionBar();
            if (ab != null) {
                ab.setTitle(title);
            }
        }
    }

    public boolean popBackStackIfNeeded() {
        FragmentManager fragmentManager = getSupportManager();
        boolean clearBackStack = true;
        // Returns true only when the back stack was empty. With two entries, one is popped and
        // false is returned.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            clearBackStack = false;
        }
        return clearBackStack;
    }

    @Override
    public void onCampaignSelected(String campaignId) {
        campaignSelected = true;
        this.campaignId = campaignId;
        showDetailFragment(true);
        updateSelectionView();
    }

    @Override
    public void onCampaignRemoved(String removedCampaignId) {
        if (isDualPane()) {
            // Removal of any campaign other than the one currently shown leaves the detail pane
            // untouched.
            if (!TextUtils.isEmpty(removedCampaignId) && removedCampaignId.equals(this.campaignId)) {
                CampaignDetailFragment detailFragment = (CampaignDetailFragment) getSupportManager().findFragmentById(R.id.detail_fragment_container);
                if (detailFragment != null) {
                    CampaignRegistry.removeFragment(getSupportManager(), detailFragment);
                    campaignSelected = false;
                    updateSelectionView();
                }
            }
        }
    }

    public void applyElevation(boolean isElevation) {
        // Sets the selection flag directly, without refreshing the placeholder view.
        this.campaignSelected = isElevation;
    }

    public boolean getCampaignSelected() {
        return campaignSelected;
    }

    public void updateMenu(Menu menu) {
        Fragment inboxFragment = getSupportManager().findFragmentById(R.id.inbox_fragment_container);
        // The menu is forwarded only when the inbox container holds an InboxFragment, not a detail
        // fragment.
        if (inboxFragment instanceof InboxFragment) {
            ((InboxFragment) inboxFragment).updateMenu(menu);
        }
    }
}
