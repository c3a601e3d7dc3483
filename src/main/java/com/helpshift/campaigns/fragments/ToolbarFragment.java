package com.helpshift.campaigns.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.l;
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
    private l cachedManager;
    private boolean dualPane;
    /**
     * Static, so once one instance fails to enable retain-instance, every ToolbarFragment from
     * then on uses its own cached manager.
     */
    private static boolean useCachedManager = false;
    private int toolbarId = 0;
    private boolean changingConfigs;
    private Toolbar toolbar = null;

    /**
     * Returns the fragment manager from t(); once the cached-manager fallback
     * is active, the first instance is kept and reused.
     */
    public l getSupportManager() {
        // After the fallback is switched on, the first t() result is kept per instance and
        // returned every time after that.
        if (useCachedManager) {
            if (cachedManager == null) {
                cachedManager = t();
            }
            return cachedManager;
        }
        return t();
    }

    protected boolean isRetainInstanceEnabled() {
        return true;
    }

    public boolean isChangingConfigs() {
        return changingConfigs;
    }

    /**
     * Falls back to the context held in AppContextHolder when the parent returns null, so n() can
     * give a context even while detached.
     */
    @Override
    public Context n() {
        Context parentContext = super.n();
        if (parentContext != null) {
            return parentContext;
        } else {
            return AppContextHolder.getContext();
        }
    }

    @Override
    public void a(Context context) {
        // The superclass gets the wrapped context; the raw context is still used below for the
        // application context.
        super.a(ContextUtils.wrapContext(context));

        if (isRetainInstanceEnabled()) {
            // Any exception from e(true) turns on the cached-manager fallback for every instance,
            // because the flag is static.
            try {
                e(true);
            } catch (Exception e) {
                // Retaining failed; fall back to reusing a cached manager
                useCachedManager = true;
            }
        }

        // Only the first attach stores the application context; later attaches keep it.
        if (AppContextHolder.getContext() == null) {
            AppContextHolder.setContext(context.getApplicationContext());
        }
        dualPane = r().getBoolean(R.bool.is_dual_pane);
        // The cached manager is written back into Fragment's field "D" by reflection; a missing
        // field or denied access is only logged, and attach carries on.
        if (useCachedManager && cachedManager != null) {
            // Put the cached manager back into the fragment's private field "D"
            try {
                Field childFrag = Fragment.class.getDeclaredField("D");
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
        return r().getBoolean(R.bool.is_screen_large);
    }

    protected int getToolbarMenuResId() {
        return 0;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        Bundle arguments = l();

        if (arguments != null) {
            toolbarId = arguments.getInt("toolbarId");
        }

        // With no toolbar id but a menu resource, the menu goes through the options-menu callback
        // a(Menu, MenuInflater) instead of a toolbar.
        if (toolbarId == 0 && getToolbarMenuResId() != 0) {
            f(true);
        }
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        // A menu is only inflated into the activity's toolbar when both a toolbar id and a menu
        // resource are set; toolbar stays null otherwise.
        if (toolbarId != 0 && getToolbarMenuResId() != 0) {
            toolbar = (Toolbar) p().findViewById(toolbarId);
            Menu currentMenuItems = toolbar.getMenu();
            // The ids of the items already in the toolbar are collected before the new menu
            // resource is inflated into it.
            List<Integer> oldMenuItems = new ArrayList<>();
            for (int i = 0; i < currentMenuItems.size(); i++) {
                oldMenuItems.add(currentMenuItems.getItem(i).getItemId());
            }

            toolbar.a(getToolbarMenuResId());
            onMenuPrepared(toolbar.getMenu());
        }
    }

    @Override
    public void i() {
        super.i();
        // isChangingConfigurations needs API 11, so below that changingConfigs stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            changingConfigs = findActivity(this).isChangingConfigurations();
        }
    }

    @Override
    public void g() {
        // ContextUtils is reset before the superclass call.
        ContextUtils.reset();
        super.g();
    }

    @Override
    public void j() {
        super.j();
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        inflater.inflate(getToolbarMenuResId(), menu);
        onMenuPrepared(menu);
        super.a(menu, inflater);
    }

    protected void onMenuPrepared(Menu menu) {
    }

    public Activity findActivity(Fragment frag) {
        if (frag == null) {
            return null;
        }

        // Walks up to the top-level parent fragment and returns its activity; null input gives
        // null.
        while (frag.v() != null) {
            frag = frag.v();
        }
        return frag.p();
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
                toolbar.setElevation(DisplayUtils.dpToPx(n(), 4.0F));
            } else {
                toolbar.setElevation(0);
            }
        } else {
            // With no toolbar, the host activity is cast to android.support.v7.app.c and its
            // action bar, if present, gets the elevation instead.
            android.support.v7.app.a_2 actionBar = ((android.support.v7.app.c) findActivity(this)).h();
            if (actionBar != null) {
                if (enable) {
                    actionBar.a(DisplayUtils.dpToPx(n(), 4.0F));

                } else {
                    actionBar.a(0);
                }
            }

        }
    }
}
