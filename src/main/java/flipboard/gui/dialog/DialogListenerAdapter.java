/*
 * Gives every DialogListener callback an empty body, so a listener can extend this and override
 * only the events it cares about.
 */
package flipboard.gui.dialog;

import android.support.v4.app.DialogFragment;

public abstract class DialogListenerAdapter implements DialogListener {

	@Override
	public void onDismiss(DialogFragment dialog) {}

	@Override
	public void onItemSelected(DialogFragment dialog, int which) {}

	@Override
	public void onPositiveClick(DialogFragment dialog) {}

	@Override
	public void onNegativeClick(DialogFragment dialog) {}

	@Override
	public void onCancel(DialogFragment dialog) {}

	@Override
	public void onNeutralClick(DialogFragment dialog) {}

}
