/*
 * Preference category header whose title uses the app's normal typeface. On releases before
 * Lollipop it also colors the title link blue and turns off all-caps; newer releases keep the
 * theme's styling for those.
 */
package flipboard.gui.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceCategory;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import flipboard.resources.Resources2;
import flipboard.service.FlipboardManager;

/**
 * A wrapper class for preference category
 */
@SuppressWarnings("UnusedDeclaration")
public class FLPreferenceCategory extends PreferenceCategory {

    @TargetApi(21)
    public FLPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr,
                                int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public FLPreferenceCategory(Context context, AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FLPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLPreferenceCategory(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        // Styling is applied after super.onBindView, so the base binding of the title does not
        // overwrite it.
        super.onBindView(view);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        title.setTypeface(FlipboardManager.getInstance().getNormal());
        // Below Lollipop, color the title and keep its original casing.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            title.setTextColor(ContextCompat.getColor(getContext(), Resources2.ColorRes.link_blue));
            title.setAllCaps(false);
        }
    }
}
