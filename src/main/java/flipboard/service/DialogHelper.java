/*
 * Shows and dismisses the app's standard error, loading, authenticating and maintenance dialog
 * fragments on a FlipboardActivity, each under a fixed fragment tag. Every public method returns
 * at once for a null activity and hands the fragment work to FlipboardManager's runOnUiThread.
 * That work runs only if the activity is resumed at that moment, so a call made while the activity
 * is paused is dropped, not queued. The tag is how a later call finds an existing dialog: the
 * loading, authenticating and maintenance methods skip showing when one is attached, and the error
 * method replaces the old one.
 */
package flipboard.service;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.dialog.ConfigurableDialogFragment;
import flipboard.gui.dialog.DialogListenerAdapter;
import flipboard.gui.dialog.OptionDialogFragment;
import flipboard.resources.R;
import flipboard.util.HelpshiftHelper;

/**
 * Helper class for showing dialogs.
 */
public class DialogHelper {
    public static void showErrorDialog(final FlipboardActivity activity, final String title, final String message, final boolean finishActivity) {
        if (activity == null) {
            return;
        }

        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isResumed()) {
                    final String tag = "error";
                    // Called directly rather than through dismissDialog, so the old error dialog
                    // goes away before the new one is shown, not in a later posted runnable.
                    dismissDialogNow(activity, tag);

                    OptionDialogFragment dialog = new OptionDialogFragment();
                    dialog.setTitle(title);
                    dialog.setMessage(message);
                    dialog.setPositiveTextRes(R.string.ok_button);
                    dialog.setListener(new DialogListenerAdapter() {
                        @Override
                        public void onDismiss(DialogFragment dialog) {
                            // When finishActivity is set, dismissing the dialog finishes the
                            // activity the fragment is attached to at that time. That activity is
                            // looked up from the fragment and is skipped when it is null.
                            super.onDismiss(dialog);
                            if (finishActivity) {
                                Activity act = dialog.getActivity();
                                if (act != null) {
                                    act.finish();
                                }
                            }
                        }
                    });
                    dialog.show(activity.getSupportFragmentManager(), tag);
                }
            }
        });
    }

    public static void showLoadingDialog(final FlipboardActivity activity) {
        // hasDialog runs on the calling thread before anything is posted, and it returns false for
        // an activity that is not resumed. Such a call then ends in the runnable's own isResumed
        // check.
        if (activity == null || hasDialog(activity, "loading")) {
            return;
        }

        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConfigurableDialogFragment dialog = new ConfigurableDialogFragment();
                if (activity.isResumed()) {
                    dialog.setMessageRes(R.string.loading);
                    dialog.setListener(new DialogListenerAdapter() {
                        @Override
                        public void onCancel(DialogFragment dialog) {
                            // Backing out of the loading dialog finishes the whole activity before
                            // the dialog is dismissed. If the fragment is no longer attached,
                            // neither step happens.
                            Activity act = dialog.getActivity();
                            if (act != null) {
                                act.finish();
                                dialog.dismiss();
                            }
                        }
                    });
                    dialog.show(activity.getSupportFragmentManager(), "loading");
                }
            }
        });
    }

    public static void showAuthenticatingDialog(final FlipboardActivity activity) {
        if (activity == null || hasDialog(activity, "authenticating")) {
            return;
        }

        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isResumed()) {
                    ConfigurableDialogFragment dialog = new ConfigurableDialogFragment();
                    // No listener is set, so this dialog stays until something dismisses it, such
                    // as dismissDialog with the authenticating tag.
                    dialog.setMessageRes(R.string.authenticating);
                    dialog.show(activity.getSupportFragmentManager(), "authenticating");
                }
            }
        });
    }

    public static void showMaintenanceDialog(final FlipboardActivity activity) {
        if (activity == null || hasDialog(activity, "maintenance")) {
            return;
        }

        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isResumed()) {
                    OptionDialogFragment dialog = new OptionDialogFragment();
                    dialog.setTitleRes(R.string.under_construction_title);
                    dialog.setMessageRes(R.string.under_construction_msg);
                    dialog.setPositiveTextRes(R.string.ok_button);
                    dialog.setNeutralTextRes(R.string.help_button);
                    dialog.setListener(new DialogListenerAdapter() {
                        @Override
                        public void onNeutralClick(DialogFragment dialog) {
                            // The neutral button opens the Helpshift FAQ and leaves both the
                            // activity and its state alone.
                            HelpshiftHelper.showHelpshiftFaq(activity);
                        }
                    });
                    if (activity.isResumed()) {
                        dialog.show(activity.getSupportFragmentManager(), "maintenance");
                    }
                }
            }
        });
    }

    /**
     * Dismisses the dialog with the given tag on the UI thread.
     */
    public static void dismissDialog(final FlipboardActivity activity, final String tag) {
        if (activity == null) {
            return;
        }
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isResumed()) {
                    // A tag with no attached fragment is ignored; the cast expects whatever holds
                    // the tag to be a DialogFragment.
                    DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Acts at once on the current thread, with no null or isResumed check, so the caller must pass
     * a live activity. showErrorDialog calls it from inside its posted runnable.
     */
    static void dismissDialogNow(FlipboardActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private static boolean hasDialog(final FlipboardActivity activity, String tag) {
        // False for a null or non-resumed activity, which lets the show call go ahead to its
        // runnable, where isResumed is checked again.
        return activity != null && activity.isResumed() && activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }
}
