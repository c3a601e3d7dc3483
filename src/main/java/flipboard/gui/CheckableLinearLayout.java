/*
 * Implements Checkable by passing every call to the child view with id checkbox, which is looked
 * up once the layout has finished inflating.
 */
package flipboard.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import flipboard.resources.R;

/**
 * A LinearLayout that is also Checkable, delegating to its checkbox child.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

    /**
     * Null until onFinishInflate has run. The layout must contain a Checkable child with this id:
     * without one, the calls below throw NullPointerException, and with a child that is not
     * Checkable, the lookup cast throws ClassCastException.
     */
    private Checkable checkbox;

    public CheckableLinearLayout(Context context) {
        super(context);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.checkbox = (Checkable) findViewById(R.id.checkbox);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checkbox.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return this.checkbox.isChecked();
    }

    @Override
    public void toggle() {
        this.checkbox.toggle();
    }
}
