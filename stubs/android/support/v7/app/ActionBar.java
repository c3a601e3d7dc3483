// Stands in for appcompat's ActionBar: hands on to the framework's ActionBar of the activity.
package android.support.v7.app;

public class ActionBar {
    final android.app.ActionBar mBar;

    ActionBar(android.app.ActionBar bar) {
        mBar = bar;
    }

    public void setTitle(CharSequence title) {
        mBar.setTitle(title);
    }

    public void setElevation(float elevation) {
        mBar.setElevation(elevation);
    }
}
