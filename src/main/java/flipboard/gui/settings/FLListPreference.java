/*
 * List preference whose title and summary use the app's normal typeface and whose choice dialog is
 * built with the app's FLAlertDialog builder. showDialog finds the stored value among the entry
 * values to pre-check its row. A tap stores the chosen entry value when the change listener
 * accepts it.
 */
package flipboard.gui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import flipboard.gui.dialog.FLAlertDialog;
import flipboard.service.FlipboardManager;

import java.util.Arrays;

/**
 * A wrapper class for list preference
 */
public class FLListPreference extends ListPreference {

    /**
     * Context kept from construction for building the dialog in showDialog.
     */
    private final Context context;

    public FLListPreference(Context context) {
        super(context);
        this.context = context;
    }

    public FLListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        title.setTypeface(FlipboardManager.getInstance().getNormal());
        title.setSingleLine(false);
        title.setMaxLines(2);

        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        summary.setTypeface(FlipboardManager.getInstance().getNormal());
    }

    @Override
    protected void showDialog(Bundle state) {
        final String value = getValue();
        final CharSequence[] entryValues = getEntryValues();
        // Index of the stored value among the entry values, or -1 when there are no entry values
        // or none matches, so no row starts checked; e.g. value "b" in {"a","b","c"} gives 1.
        int clickedDialogEntryIndex = entryValues != null ? Arrays.asList(entryValues).indexOf(value) : -1;
        FLAlertDialog.AlertDialogBuilder alertDialog = new FLAlertDialog.AlertDialogBuilder(context);
        alertDialog.setTitle(getTitle());
        alertDialog.setIcon(getDialogIcon());
        alertDialog.setSingleChoiceItems(getEntries(), clickedDialogEntryIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row. A negative index or missing entry values leave the
                // stored value unchanged.
                if (which >= 0 && entryValues != null) {
                    String value = entryValues[which].toString();
                    // setValue runs only when callChangeListener returns true, so a listener can
                    // veto the choice.
                    if (callChangeListener(value)) {
                        setValue(value);
                    }
                }
            }
        });
        // A custom dialog view takes the place of the dialog message; the two are never both set.
        View contentView = onCreateDialogView();
        if (contentView != null) {
            onBindDialogView(contentView);
            alertDialog.setCustomView(contentView);
        } else {
            alertDialog.setMessage(getDialogMessage());
        }

        alertDialog.show();
    }

}
