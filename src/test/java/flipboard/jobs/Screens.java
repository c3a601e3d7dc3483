package flipboard.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Finds and presses what a user sees: settings rows, dialog rows and buttons, views by text. */
final class Screens {
    private Screens() {
    }

    /** The first view of a type in a tree, depth first. */
    static <T extends View> T find(View root, Class<T> type) {
        // A hidden match is passed over, but its children are still searched, unlike findText,
        // which drops a hidden subtree whole.
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible text view showing exactly this text (case ignored), or null. */
    static TextView findText(View root, String text) {
        // A hidden view hides its whole subtree, so text under an invisible group is never found.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The whole text must match, with case ignored: "ok" finds "OK" but not "OK!".
        if (root instanceof TextView && text.equalsIgnoreCase(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The preferences listed on the settings screen in front, in order (categories included). */
    static List<Preference> preferences(Activity settings) {
        // Uses the first visible ListView on the screen and fails with a NullPointerException when
        // there is none. Adapter items that are not preferences are skipped.
        ListAdapter adapter = find(root(settings), ListView.class).getAdapter();
        List<Preference> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference) {
                out.add((Preference) adapter.getItem(i));
            }
        }
        return out;
    }

    /** The listed preference with this key, or null when the screen does not show it. */
    static Preference preference(Activity settings, String key) {
        // With duplicate keys the first listed row wins.
        for (Preference p : preferences(settings)) {
            if (key.equals(p.getKey())) {
                return p;
            }
        }
        return null;
    }

    /** Taps the settings row with this key, as a user taps the list. */
    static void tapPreference(Activity settings, String key) {
        ListView list = find(root(settings), ListView.class);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // Goes through the list's item click listener, as a tap does. The row view is
                // built fresh from the adapter rather than taken from the screen.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no setting " + key + " on the screen");
    }

    /** The dialog shown last, if it is still showing. */
    static Dialog dialog() {
        // A dismissed dialog can still be the latest one; it is reported as null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps the row of the dialog's list that shows this text. */
    static void tapDialogRow(Dialog dialog, String text) {
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compares the item's string form exactly, with case kept, unlike tapDialogText.
            if (text.equals(String.valueOf(adapter.getItem(i)))) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + text + " in the dialog");
    }

    /** Taps the dialog's button (or other view) that shows this text. */
    static void tapDialogText(Dialog dialog, String text) {
        TextView view = findText(dialog.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no " + text + " in the dialog");
        }
        view.performClick();
    }

    /** Every text the dialog shows, one per line. */
    static String dialogText(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    /**
     * Rows of a list are added from its adapter as well as from any child views it holds, so a
     * row's text can appear twice.
     */
    static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
        if (view instanceof ListView) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            // A list with no adapter adds nothing.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                out.append(adapter.getItem(i)).append('\n');
            }
        }
    }
}
