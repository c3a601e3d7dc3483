package com.helpshift.campaigns.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.helpshift.R;
import com.helpshift.campaigns.n.CampaignRegistry;
import com.helpshift.s.ContextUtils;
import com.helpshift.s.DisplayUtils;
import com.helpshift.s.Logger;
import com.helpshift.s.AppContextHolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class ToolbarFragment extends Fragment {
    private FragmentManager cachedManager;
    private boolean dualPane;
    /**
     * Static, so once one instance fails to enable retain-instance, every ToolbarFragment from
     * then on uses its own cached manager.
     */
    private static boolean useCachedManager = false;
    private int toolbarId = 0;
    private boolean changingConfigs;
    private Toolbar toolbar = null;
    private final List<Integer> addedMenuItems = new ArrayList<>();

    /**
     * Returns the child fragment manager; once the cached-manager fallback
     * is active, the first instance is kept and reused.
     */
    public FragmentManager getSupportManager() {
        // After the fallback is switched on, the first child manager is kept per instance and
        // returned every time after that.
        if (useCachedManager) {
            if (cachedManager == null) {
                cachedManager = getChildFragmentManager();
            }
            return cachedManager;
        }
        return getChildFragmentManager();
    }

    protected boolean isRetainInstanceEnabled() {
        return true;
    }

    public boolean isChangingConfigs() {
        return changingConfigs;
    }

    /**
     * Falls back to the context held in AppContextHolder when the parent returns null, so getContext() can
     * give a context even while detached.
     */
    @Override
    public Context getContext() {
        Context parentContext = super.getContext();
        if (parentContext != null) {
            return parentContext;
        } else {
            return AppContextHolder.getContext();
        }
    }

    @Override
    public void onAttach(Context context) {
        // The superclass gets the wrapped context; the raw context is still used below for the
        // application context.
        super.onAttach(ContextUtils.wrapContext(context));

        if (isRetainInstanceEnabled()) {
            // Any exception from setRetainInstance(true) turns on the cached-manager fallback for every instance,
            // because the flag is static.
            try {
                setRetainInstance(true);
            } catch (Exception e) {
                // Retaining failed; fall back to reusing a cached manager
                useCachedManager = true;
            }
        }

        // Only the first attach stores the application context; later attaches keep it.
        if (AppContextHolder.getContext() == null) {
            AppContextHolder.setContext(context.getApplicationContext());
        }
        dualPane = getResources().getBoolean(R.bool.is_dual_pane);
        // The cached manager is written back into Fragment's field "mChildFragmentManager" by reflection; a missing
        // field or denied access is only logged, and attach carries on.
        if (useCachedManager && cachedManager != null) {
            // Put the cached manager back into the fragment's private field "mChildFragmentManager"
            try {
                Field childFrag = Fragment.class.getDeclaredField("mChildFragmentManager");
                childFrag.setAccessible(true);
                childFrag.set(this, cachedManager);
            } catch (NoSuchFieldException e) {
                Logger.log("MainFragment", "NoSuchFieldException", e);
            } catch (IllegalAccessException e) {
                Logger.log("MainFragment", "IllegalAccessException", e);
            }
        }
    }

    protected boolean isScreenLarge() {
        return getResources().getBoolean(R.bool.is_screen_large);
    }

    protected int getToolbarMenuResId() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();

        if (arguments != null) {
            toolbarId = arguments.getInt("toolbarId");
        }

        // With no toolbar id but a menu resource, the menu goes through the options-menu callback
        // onCreateOptionsMenu(Menu, MenuInflater) instead of a toolbar.
        if (toolbarId == 0 && getToolbarMenuResId() != 0) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A menu is only inflated into the activity's toolbar when both a toolbar id and a menu
        // resource are set; toolbar stays null otherwise.
        if (toolbarId != 0 && getToolbarMenuResId() != 0) {
            toolbar = (Toolbar) getActivity().findViewById(toolbarId);
            Menu currentMenuItems = toolbar.getMenu();
            // The ids of the items already in the toolbar are collected before the new menu
            // resource is inflated into it.
            List<Integer> oldMenuItems = new ArrayList<>();
            for (int i = 0; i < currentMenuItems.size(); i++) {
                oldMenuItems.add(currentMenuItems.getItem(i).getItemId());
            }

            toolbar.inflateMenu(getToolbarMenuResId());
            onMenuPrepared(toolbar.getMenu());
            addedMenuItems.clear();
            Menu newMenuItems = toolbar.getMenu();
            for (int i = 0; i < newMenuItems.size(); i++) {
                int itemId = newMenuItems.getItem(i).getItemId();
                if (!oldMenuItems.contains(itemId)) {
                    addedMenuItems.add(itemId);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // isChangingConfigurations needs API 11, so below that changingConfigs stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            changingConfigs = findActivity(this).isChangingConfigurations();
        }
    }

    @Override
    public void onDetach() {
        // ContextUtils is reset before the superclass call.
        ContextUtils.reset();
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        if (toolbar != null) {
            Menu menu = toolbar.getMenu();
            for (Integer itemId : addedMenuItems) {
                menu.removeItem(itemId);
            }
        }
        addedMenuItems.clear();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(getToolbarMenuResId(), menu);
        onMenuPrepared(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected void onMenuPrepared(Menu menu) {
    }

    public Activity findActivity(Fragment frag) {
        if (frag == null) {
            return null;
        }

        // Walks up to the top-level parent fragment and returns its activity; null input gives
        // null.
        while (frag.getParentFragment() != null) {
            frag = frag.getParentFragment();
        }
        return frag.getActivity();
    }


    public boolean isDualPane() {
        // Dual pane needs both the dual-pane flag read at attach and a large screen.
        return dualPane && isScreenLarge();
    }

    public void forwardToHost(String title) {
        if (this instanceof CampaignInboxFragment) {
            ((CampaignInboxFragment)this).setToolbarTitle(title);
        } else {
            CampaignInboxFragment cFrag = CampaignRegistry.findInboxFragment(this);
            if (cFrag != null) {
                cFrag.setToolbarTitle(title);
            }
        }
    }

    public void enableToolbarElevation(boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            applyElevation(enable);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyElevation(boolean enable) {
        if (toolbar != null) {
            if (enable) {
                // 4 dp of elevation, converted to pixels for the current display density.
                toolbar.setElevation(DisplayUtils.dpToPx(getContext(), 4.0F));
            } else {
                toolbar.setElevation(0);
            }
        } else {
            // With no toolbar, the host activity is cast to AppCompatActivity and its
            // action bar, if present, gets the elevation instead.
            android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) findActivity(this)).getSupportActionBar();
            if (actionBar != null) {
                if (enable) {
                    actionBar.setElevation(DisplayUtils.dpToPx(getContext(), 4.0F));

                } else {
                    actionBar.setElevation(0);
                }
            }

        }
    }
}
