/*
 * Checkbox preference shown with the app's switch widget layout. Each constructor first runs the
 * parent's setup, which includes reading the FAQ id where attributes are given, and then swaps in
 * the switch layout.
 */
package flipboard.gui.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import flipboard.resources.Resources2;

public class FLSwitchPreference extends FLCheckBoxPreference {

    public FLSwitchPreference(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        applyWidgetLayout();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FLSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr,
                              int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyWidgetLayout();
    }

    public FLSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyWidgetLayout();
    }

    public FLSwitchPreference(Context context) {
        super(context);
        applyWidgetLayout();
    }

    /**
     * Must run before the row view is created, because the widget layout resource is used only
     * when the view is inflated.
     */
    private void applyWidgetLayout() {
        setWidgetLayoutResource(Resources2.Layout2.preference_switch_layout);
    }
}
