// Stands in for the support library's FragmentActivity: a framework Activity that hosts support
// Fragments, drives their lifecycle, options menu, back stack and activity results.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

public class FragmentActivity extends Activity {
    final FragmentManager fragments = new FragmentManager(this, null);
    private final SparseArray<Fragment> resultTargets = new SparseArray<>();
    private boolean created;

    public FragmentManager getSupportFragmentManager() {
        return fragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fragments.clearStateSaved();
        super.onCreate(savedInstanceState);
        fragments.moveTo(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragments.clearStateSaved();
        if (!created) {
            created = true;
            fragments.moveTo(Fragment.ACTIVITY_CREATED);
        }
        fragments.executePendingTransactions();
        fragments.moveTo(Fragment.STARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fragments.clearStateSaved();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        fragments.executePendingTransactions();
        fragments.moveTo(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        fragments.moveTo(Fragment.STARTED);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        fragments.stateSaved = true;
        fragments.saveStates();
    }

    @Override
    protected void onStop() {
        super.onStop();
        fragments.stateSaved = true;
        fragments.moveTo(Fragment.ACTIVITY_CREATED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fragments.moveTo(Fragment.INITIALIZING);
        fragments.destroyed = true;
    }

    @Override
    public void onBackPressed() {
        if (!fragments.isStateSaved() && fragments.popBackStackImmediate()) {
            return;
        }
        super.onBackPressed();
    }

    // ---- options menu: the fragments' menus follow the activity's own

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        boolean show = super.onCreatePanelMenu(featureId, menu);
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            show |= fragments.createMenus(menu, getMenuInflater());
        }
        return show;
    }

    @Override
    public boolean onPreparePanel(int featureId, android.view.View view, Menu menu) {
        boolean show = super.onPreparePanel(featureId, view, menu);
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            show |= fragments.prepareMenus(menu);
        }
        return show;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (super.onMenuItemSelected(featureId, item)) {
            return true;
        }
        return featureId == Window.FEATURE_OPTIONS_PANEL && fragments.menuItemSelected(item);
    }

    // ---- activity results: a fragment's request goes out with a slot number above the 16 bits that
    // the request codes use, and its result comes back to the fragment in that slot.

    void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        if (requestCode == -1) {
            super.startActivityForResult(intent, -1, options);
            return;
        }
        int slot = 1;
        while (resultTargets.get(slot) != null) {
            slot++;
        }
        resultTargets.put(slot, fragment);
        super.startActivityForResult(intent, slot << 16 | (requestCode & 0xffff), options);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment target = resultTargets.get(requestCode >>> 16);
        if (target == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        resultTargets.remove(requestCode >>> 16);
        target.onActivityResult(requestCode & 0xffff, resultCode, data);
    }
}
