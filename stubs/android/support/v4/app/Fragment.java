// Stands in for the support library's Fragment: a piece of an activity's UI whose lifecycle is
// driven by the FragmentManager of its FragmentActivity (or of its parent fragment).
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int ACTIVITY_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    int state = INITIALIZING;
    Bundle args;
    String fragmentTag;
    int fragmentId;
    int containerId;
    boolean added;
    boolean removing;
    boolean detached;
    boolean hidden;
    boolean created;
    boolean retained;
    boolean hasMenu;
    boolean menuShown = true;
    boolean visibleToUser = true;
    int backStackUses;

    FragmentActivity host;
    FragmentManager manager;
    Fragment parent;
    private FragmentManager childManager;
    ViewGroup containerView;
    View contentView;
    LayoutInflater viewInflater;

    public Fragment() {
    }

    // ---- arguments and identity

    public void setArguments(Bundle args) {
        if (manager != null && manager.isStateSaved()) {
            throw new IllegalStateException("Fragment already added and state has been saved");
        }
        this.args = args;
    }

    public final Bundle getArguments() {
        return args;
    }

    public final int getId() {
        return fragmentId;
    }

    public final String getTag() {
        return fragmentTag;
    }

    // ---- host

    public final FragmentActivity getActivity() {
        return host;
    }

    public Context getContext() {
        return host;
    }

    public final Context requireContext() {
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return context;
    }

    public final Resources getResources() {
        return requireContext().getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    public final FragmentManager getFragmentManager() {
        return manager;
    }

    public final FragmentManager getChildFragmentManager() {
        if (childManager == null) {
            childManager = new FragmentManager(host, this);
            childManager.moveTo(state);
        }
        return childManager;
    }

    public final Fragment getParentFragment() {
        return parent;
    }

    public final boolean isAdded() {
        return host != null && added;
    }

    public final boolean isResumed() {
        return state >= RESUMED;
    }

    public final boolean isVisible() {
        // The hidden flag is not checked, unlike the library, which also requires the fragment not
        // to be hidden.
        return isAdded() && contentView != null
                && contentView.getWindowToken() != null && contentView.getVisibility() == View.VISIBLE;
    }

    public View getView() {
        return contentView;
    }

    public final LayoutInflater getLayoutInflater() {
        if (viewInflater == null) {
            viewInflater = onGetLayoutInflater(null);
        }
        return viewInflater;
    }

    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        return LayoutInflater.from(requireContext());
    }

    // ---- flags

    public void setRetainInstance(boolean retain) {
        retained = retain;
    }

    public final boolean getRetainInstance() {
        return retained;
    }

    public void setHasOptionsMenu(boolean show) {
        if (hasMenu != show) {
            hasMenu = show;
            if (isAdded()) {
                host.invalidateOptionsMenu();
            }
        }
    }

    public final boolean hasOptionsMenu() {
        return hasMenu;
    }

    public void setMenuVisibility(boolean menuVisible) {
        if (menuShown != menuVisible) {
            menuShown = menuVisible;
            if (hasMenu && isAdded()) {
                host.invalidateOptionsMenu();
            }
        }
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only stored here; the library also defers starting a fragment whose hint is false.
        visibleToUser = isVisibleToUser;
    }

    public boolean getUserVisibleHint() {
        return visibleToUser;
    }

    // ---- activities

    public void startActivity(Intent intent) {
        startActivity(intent, null);
    }

    public void startActivity(Intent intent, Bundle options) {
        if (host == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        host.startActivityFromFragment(this, intent, -1, options);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode, null);
    }

    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (host == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        host.startActivityFromFragment(this, intent, requestCode, options);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // ---- lifecycle callbacks

    public void onAttach(Context context) {
        if (context instanceof Activity) {
            onAttach((Activity) context);
        }
    }

    @Deprecated
    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    // ---- options menu

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public void onPrepareOptionsMenu(Menu menu) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append(getClass().getSimpleName()).append('{')
                .append(Integer.toHexString(System.identityHashCode(this)));
        if (fragmentId != 0) {
            sb.append(" id=0x").append(Integer.toHexString(fragmentId));
        }
        if (fragmentTag != null) {
            sb.append(' ').append(fragmentTag);
        }
        return sb.append('}').toString();
    }

    // ---- driven by FragmentManager

    void attachTo(FragmentManager fm) {
        manager = fm;
        host = fm.host();
        parent = fm.parent;
        onAttach(host);
    }

    void create(Bundle savedInstanceState) {
        state = CREATED;
        if (!created) {
            // Overrides are not checked for a call to super, unlike the library, which throws
            // SuperNotCalledException.
            onCreate(savedInstanceState);
            created = true;
        }
        if (childManager != null) {
            childManager.moveTo(CREATED);
        }
    }

    void createView(ViewGroup container) {
        containerView = container;
        viewInflater = onGetLayoutInflater(null);
        // Saved state is never handed back: onCreateView, onViewCreated and onActivityCreated
        // always get null here, where the library passes the restored Bundle.
        contentView = onCreateView(viewInflater, container, null);
        if (contentView != null) {
            if (hidden) {
                contentView.setVisibility(View.GONE);
            }
            if (container != null) {
                container.addView(contentView);
            }
            onViewCreated(contentView, null);
        }
    }

    void activityCreated() {
        state = ACTIVITY_CREATED;
        onActivityCreated(null);
        if (childManager != null) {
            childManager.moveTo(ACTIVITY_CREATED);
        }
    }

    void start() {
        state = STARTED;
        onStart();
        if (childManager != null) {
            childManager.moveTo(STARTED);
        }
    }

    void resume() {
        state = RESUMED;
        onResume();
        if (childManager != null) {
            childManager.moveTo(RESUMED);
        }
    }

    void pause() {
        if (childManager != null) {
            childManager.moveTo(STARTED);
        }
        state = STARTED;
        onPause();
    }

    void stop() {
        if (childManager != null) {
            childManager.moveTo(ACTIVITY_CREATED);
        }
        state = ACTIVITY_CREATED;
        onStop();
    }

    void destroyView() {
        if (childManager != null) {
            childManager.moveTo(CREATED);
        }
        state = CREATED;
        onDestroyView();
        if (containerView != null && contentView != null && contentView.getParent() == containerView) {
            containerView.removeView(contentView);
        }
        containerView = null;
        contentView = null;
        viewInflater = null;
    }

    void destroy() {
        if (childManager != null) {
            childManager.moveTo(INITIALIZING);
            childManager.destroyed = true;
        }
        state = INITIALIZING;
        onDestroy();
        created = false;
        childManager = null;
    }

    void detach() {
        onDetach();
        host = null;
        parent = null;
        manager = null;
    }

    void saveState(Bundle outState) {
        onSaveInstanceState(outState);
        if (childManager != null) {
            childManager.saveStates();
        }
    }

    boolean createMenu(Menu menu, MenuInflater inflater) {
        boolean show = false;
        if (hasMenu && menuShown) {
            show = true;
            onCreateOptionsMenu(menu, inflater);
        }
        if (childManager != null) {
            show |= childManager.createMenus(menu, inflater);
        }
        return show;
    }

    boolean prepareMenu(Menu menu) {
        boolean show = false;
        if (hasMenu && menuShown) {
            show = true;
            onPrepareOptionsMenu(menu);
        }
        if (childManager != null) {
            show |= childManager.prepareMenus(menu);
        }
        return show;
    }

    boolean menuItemSelected(MenuItem item) {
        if (hasMenu && menuShown && onOptionsItemSelected(item)) {
            return true;
        }
        return childManager != null && childManager.menuItemSelected(item);
    }
}
