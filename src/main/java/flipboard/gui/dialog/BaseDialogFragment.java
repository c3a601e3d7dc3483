/*
 * Base for the app's dialog fragments: it holds the message, listener and touch-outside setting
 * that subclasses read when building their dialog, and forwards cancel and dismiss events to a
 * DialogListener. The fragment is kept across configuration changes. Showing goes through show,
 * which swallows failures. Dismissing always goes through dismissAllowingStateLoss and only acts
 * while an activity is attached. Setters must be called before the dialog is created, since
 * subclasses read these fields in onCreateDialog.
 */
package flipboard.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import flipboard.activities.FlipboardActivity;
import flipboard.service.FlipboardManager;
import flipboard.util.CrashReporter;
import flipboard.util.ShareHelper;

/**
 * Base dialog fragment that reports cancel and dismiss events to a {@link DialogListener}.
 */
public abstract class BaseDialogFragment extends DialogFragment {
	String message;
	DialogListener listener;
	protected boolean attached;
	boolean canceledOnTouchOutside = true;

	public BaseDialogFragment() {
		// Keeps the fragment, and so its listener and settings, alive across configuration
		// changes; onDestroyView relies on this.
		setRetainInstance(true);
	}
	
	public void setMessageRes(int messageRes) {
		this.message = FlipboardManager.getInstance().getAppContext().getString(messageRes);
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setListener(DialogListener listener) {
		this.listener = listener;
	}

	public DialogListener getListener() {
		return listener;
	}

	public void setCanceledOnTouchOutside(boolean cancel) {
		this.canceledOnTouchOutside = cancel;
	}

	public void showInActivity(final FlipboardActivity activity, final String tag) {
		// A null or hidden activity drops the call silently, with no dialog and no error.
		if (activity == null || !activity.isVisible()) {
			return;
		}
		show(activity.getSupportFragmentManager(), tag);
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		ShareHelper.assertUiThread("FLDialogFragment:show");
		try {
			super.show(manager, tag);
		} catch (RuntimeException e) {
			// A failure after the manager has saved its state, such as showing during teardown, is
			// ignored; any other failure is reported but not rethrown.
			if (!manager.isStateSaved()) {
				CrashReporter.reportException(e, null);
			}
		}
	}
	
	@Override
	public void dismiss() {
		// Routes every dismiss through the state-loss variant, so dismissing after the activity
		// has saved its state does not throw.
		dismissAllowingStateLoss();
	}

	@Override
	public void dismissAllowingStateLoss() {
		ShareHelper.assertUiThread("FLDialogFragment:dismissAllowingStateLoss");
		FlipboardActivity currentActivity = (FlipboardActivity)getActivity();
		// With no host activity there is nothing to dismiss, so the call does nothing.
		if (currentActivity != null) {
			super.dismissAllowingStateLoss();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		
		if (listener != null) {
			listener.onCancel(this);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		if (listener != null) {
			listener.onDismiss(this);
		}
	}

    @Override
    public void onDestroyView() {
		// On a retained dialog the view is torn down on rotation; clearing the dismiss listener
		// first stops that teardown from reporting a dismiss and closing the fragment.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setOnDismissListener(null);
		}

	    super.onDestroyView();
    }

	/** Marks the intent as launched from within the app. */
	@Override
	public void startActivity(Intent intent) {
		intent.putExtra("launched_by_flipboard_activity", true);
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent i, int requestCode) {
		i.putExtra("launched_by_flipboard_activity", true);
		super.startActivityForResult(i, requestCode);
	}

	@Override
	public void onAttach(Context context) {
		this.attached = true;
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		this.attached = false;
		super.onDetach();
	}

	public FlipboardActivity getHostActivity() {
		return (FlipboardActivity) getActivity();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
