// Stands in for appcompat's AppCompatActivity: a FragmentActivity whose action bar can be a Toolbar
// of its layout, handed on to the framework's Activity.setActionBar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {
    private ActionBar mActionBar;

    public ActionBar getSupportActionBar() {
        android.app.ActionBar frameworkBar = getActionBar();
        if (frameworkBar == null) {
            mActionBar = null;
        } else if (mActionBar == null || mActionBar.mBar != frameworkBar) {
            mActionBar = new ActionBar(frameworkBar);
        }
        return mActionBar;
    }

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
        mActionBar = null;
    }
}
