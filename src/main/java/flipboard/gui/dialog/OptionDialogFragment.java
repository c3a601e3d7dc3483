/*
 * Stores a title, message, up to three button labels, item lists and a custom view, and turns them
 * into an FLAlertDialog each time onCreateDialog runs. Every button press and item tap goes to the
 * DialogListener held by the base class, with this fragment as the dialog argument. Nothing is
 * reported while no listener is set. Settings must be made before the dialog is created. The
 * custom view is cleared when the view is destroyed, so the next creation must build it again.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;

import flipboard.service.FlipboardManager;

/**
 * Dialog Fragment with a title, a message, up to three buttons, selection items or a custom view.
 */
public class OptionDialogFragment extends BaseDialogFragment {

	private String title;
	private String positiveText;
	private String negativeText;
	private String neutralText;
	private String[] items;
	private CharSequence[] charItems;
	private RecyclerView.Adapter adapter;
	private int customViewRes;
    private View customView;
	private int selectedIndex;
	private ViewFactory viewFactory;
	/**
	 * Passed to FLAlertDialog's toGravity, which only accepts START, CENTER_HORIZONTAL, CENTER and
	 * END.
	 */
	private int gravity = Gravity.START;
	private boolean cancelable = true;
	private boolean autoDismiss = true;

	public interface ViewFactory {
        View createView(Context context);
    }

	public void setTitleRes(int titleRes) {
		this.title = FlipboardManager.getInstance().getAppContext().getString(titleRes);
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setPositiveTextRes(int positiveRes) {
		this.positiveText = FlipboardManager.getInstance().getAppContext().getString(positiveRes);
	}
	
	public void setNegativeTextRes(int negativeRes) {
		this.negativeText = FlipboardManager.getInstance().getAppContext().getString(negativeRes);
	}

	public void setNeutralTextRes(int neutralRes) {
		this.neutralText = FlipboardManager.getInstance().getAppContext().getString(neutralRes);
	}
	
	/**
	 * selectedIndex is the item shown as chosen when the list opens, e.g. 2 for the third string.
	 */
	public void setItems(String[] items, int selectedIndex) {
		this.items = items;
		this.selectedIndex = selectedIndex;
	}

	/**
	 * Shown as a plain list without a selection mark; taps are reported the same way as
	 * single-choice items.
	 */
	public void setCharItems(CharSequence[] items) {
		this.charItems = items;
	}

	public void setAdapter(RecyclerView.Adapter adapter) {
		this.adapter = adapter;
	}

	public void setViewFactory(ViewFactory factory) {
		this.viewFactory = factory;
	}
	public void setGravity(int gravity) {
		this.gravity = gravity;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {		
		// getActivity is the builder's context, so this only runs while the fragment is attached.
		FLAlertDialog.AlertDialogBuilder builder = new FLAlertDialog.AlertDialogBuilder(getActivity());
		
		if (title != null) {
			builder.setTitle(title);
		}

		builder.setGravity(this.gravity);
		if (message != null) {
			builder.setMessage(message);
		}

		// A factory view replaces any custom view set earlier and is stored so getCustomView
		// returns it; it is created anew on each call.
		if (this.viewFactory != null) {
			View v = viewFactory.createView(getActivity());
			setCustomView(v);
		}
		// A layout resource takes precedence over a view object when both are present.
		if (customViewRes > 0) {
			builder.setCustomViewRes(customViewRes);
		} else if (customView != null) {
			builder.setCustomView(customView);
		}
		
		builder.setCancelable2(cancelable);
		builder.setAutoDismiss(autoDismiss);
		
		if (this.items != null) {
			// Each tap reports the item index at once, because the builder makes the single-choice
			// callback fire on every tap.
			builder.setSingleChoiceItems(this.items, this.selectedIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onItemSelected(OptionDialogFragment.this, which);
					}
				}
			});
		}

		if (this.adapter != null) {
			builder.setAdapter(this.adapter);
		}

		if (this.charItems != null) {
			builder.setItems(this.charItems, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onItemSelected(OptionDialogFragment.this, which);
					}
				}
			});
		}
		
		// A button appears only when its label is set; the click reads the listener field at press
		// time, so a listener set after creation still hears it.
		if (positiveText != null) {
			builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onPositiveClick(OptionDialogFragment.this);
					}
				}
			});
		}

		if (neutralText != null) {
			builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onNeutralClick(OptionDialogFragment.this);
					}
				}
			});
		}

		if (negativeText != null) {
			builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onNegativeClick(OptionDialogFragment.this);
					}
				}
			});
		}
		
		Dialog dialog = builder.create();
		// Applied after create because the touch-outside rule belongs to the built Dialog, not the
		// builder.
		dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		return dialog;
	}

	@Override
	public void onDestroyView() {
        // Releases the view with the old window; a factory recreates it on the next
        // onCreateDialog, while a view set by a subclass must be set again.
        customView = null;
		super.onDestroyView();
	}

    public View getCustomView() {
        return customView;
    }

	protected void setCustomView(View customView) {
		this.customView = customView;
	}

	/**
	 * With false, a button press leaves the dialog open; the listener dismisses it.
	 */
	public void setAutoDismiss(boolean autoDismiss) {
		this.autoDismiss = autoDismiss;
	}

	public void setDialogCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}
}
