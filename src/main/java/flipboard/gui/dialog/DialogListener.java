/*
 * Callbacks a dialog fragment uses to report button presses, item picks, cancel and dismiss to its
 * owner.
 */
package flipboard.gui.dialog;

import android.support.v4.app.DialogFragment;

public interface DialogListener {
	void onDismiss(DialogFragment dialog);
	void onItemSelected(DialogFragment dialog, int which);
	void onPositiveClick(DialogFragment dialog);
	void onNegativeClick(DialogFragment dialog);
	void onCancel(DialogFragment dialog);
	void onNeutralClick(DialogFragment dialog);
}
