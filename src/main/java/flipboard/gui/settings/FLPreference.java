/*
 * Plain preference styled like the app's other settings rows: the title and summary use the normal
 * typeface, the title wraps to two lines, and an optional help button opens an FAQ section. The
 * constructors that take attributes read the FAQ id from XML. onCreateView inserts the button into
 * the row, and onBindView reveals and wires it only when that id is non-empty.
 */
package flipboard.gui.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import flipboard.resources.Resources2;
import flipboard.service.FlipboardManager;
import flipboard.util.HelpshiftHelper;

/**
 * A wrapper class for preference
 */
public class FLPreference extends Preference {
    /**
     * Protected so subclasses can read or replace the FAQ id. It is null when the context-only
     * constructor was used.
     */
    protected String faqPublishId;
    /**
     * Needs an Activity context: for any other context, the cast throws ClassCastException when
     * the button is tapped.
     */
    private final View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            HelpshiftHelper.showHelpshiftFaqSection((Activity) getContext(), faqPublishId);
        }
    };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FLPreference(Context context, AttributeSet attrs, int defStyleAttr,
                        int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(attrs);
    }

    public FLPreference(Context context, AttributeSet attrs,
                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    public FLPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        // Reads only the helpshiftFaqPublishId attribute; an XML entry without it yields null.
        TypedArray a = getContext().obtainStyledAttributes(attrs, Resources2.Styleable.FLPreference);
        faqPublishId = a.getString(Resources2.Styleable.FLPreference_helpshiftFaqPublishId);
        a.recycle();
    }

    public FLPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);

        View title = view.findViewById(android.R.id.title);
        // The button layout is inflated as an extra child of the title's RelativeLayout parent.
        // Other parent types get no button, which is why onBindView tolerates a missing one.
        ViewParent preferenceParent = title.getParent();
        if (preferenceParent instanceof RelativeLayout) {
            RelativeLayout preferenceLayout = (RelativeLayout) preferenceParent;
            LayoutInflater.from(parent.getContext()).inflate(Resources2.Layout2.preference_contextual_help_button, preferenceLayout);
        }

        return view;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        title.setTypeface(FlipboardManager.getInstance().getNormal());
        title.setSingleLine(false);
        title.setMaxLines(2);

        final TextView summary = (TextView) view.findViewById(android.R.id.summary);
        summary.setTypeface(FlipboardManager.getInstance().getNormal());

        final View button = view.findViewById(Resources2.Id.preference_contextual_help);
        if (button != null) {
            // A null or empty id hides the button and drops its listener, which covers a row
            // previously bound with an id.
            if (TextUtils.isEmpty(faqPublishId)) {
                button.setVisibility(View.GONE);
                button.setOnClickListener(null);
            } else {
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(helpClickListener);
            }
        }
    }
}
