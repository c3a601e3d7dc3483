/*
 * Wraps the material dialogs library behind an AlertDialog-style API. AlertDialogBuilder collects
 * settings into an AlertParams, which applies the app's typefaces and blue button colours. create
 * calls AlertParams.build, which bridges the three button callbacks to DialogInterface listeners
 * and returns an FLAlertDialog. toGravity maps Android gravity constants onto the library's
 * gravity enum.
 */
package flipboard.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import flipboard.resources.Resources2;
import flipboard.service.FlipboardManager;

public class FLAlertDialog extends MaterialDialog {
	/**
	 * @param builder the dialog's parameters; see {@link FLAlertDialog.AlertDialogBuilder}
	 */
	protected FLAlertDialog(AlertParams builder) {
		super(builder);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
		// Clearing these flags lets the window take focus and talk to the input method, which edit
		// fields inside custom views need.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}

	/**
	 * Builder subclass that also holds one DialogInterface listener per button; a null listener
	 * means that button has no handler of its own.
	 */
	private static class AlertParams extends MaterialDialog.Builder {
		DialogInterface.OnClickListener positiveListener = null;
		DialogInterface.OnClickListener negativeListener = null;
		DialogInterface.OnClickListener neutralListener = null;

		public AlertParams(Context context) {
			super(context);
			// Every dialog built from it gets the app's medium and normal typefaces and blue
			// positive and negative buttons.
			typeface(FlipboardManager.getInstance().getMedium(), FlipboardManager.getInstance().getNormal());
			positiveColor(ContextCompat.getColor(context, Resources2.Colors.link_blue));
			negativeColor(ContextCompat.getColor(context, Resources2.Colors.link_blue));
		}

		public FLAlertDialog build() {
			// The callback is installed only when at least one button has a listener; otherwise
			// presses get the library's default handling.
			if (this.positiveListener != null || this.negativeListener != null || this.neutralListener != null) {
				callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog materialDialog) {
						if (positiveListener != null) {
							positiveListener.onClick(materialDialog, DialogInterface.BUTTON_POSITIVE);
						} else if (!autoDismiss) {
							materialDialog.dismiss();
						}
					}

					@Override
					public void onNegative(MaterialDialog materialDialog) {
						if (negativeListener != null) {
							negativeListener.onClick(materialDialog, DialogInterface.BUTTON_NEGATIVE);
						} else if (!autoDismiss) {
							materialDialog.dismiss();
						}
					}

					@Override
					public void onNeutral(MaterialDialog dialog) {
						if (neutralListener != null) {
							neutralListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
						} else if (!autoDismiss) {
							dialog.dismiss();
						}
					}
				});
			}
			return new FLAlertDialog(this);
		}
	}

	public static class AlertDialogBuilder {
		/**
		 * Kept to resolve string, array and colour resources and to inflate layouts for the
		 * setters below.
		 */
		private final Context context;
		private final AlertParams params;

		public AlertDialogBuilder(Context context) {
			this.params = new AlertParams(context);
			this.context = context;
			// Also makes the neutral button the same blue, which AlertParams does not set.
			params.typeface(FlipboardManager.getInstance().getMedium(), FlipboardManager.getInstance().getNormal());
			params.positiveColorRes(Resources2.Colors.link_blue);
			params.negativeColorRes(Resources2.Colors.link_blue);
			params.neutralColorRes(Resources2.Colors.link_blue);
		}

		public AlertDialogBuilder setTitle(int titleRes) {
			params.title(titleRes);
			return this;
		}

		public AlertDialogBuilder setTitle(CharSequence title) {
			params.title(title);
			return this;
		}

		public AlertDialogBuilder setIcon(Drawable icon) {
			params.icon(icon);
			return this;
		}

		public AlertDialogBuilder setMessage(int messageRes) {
			params.content(messageRes);
			return this;
		}

		public AlertDialogBuilder setMessage(CharSequence message) {
			params.content(message);
			return this;
		}

		public AlertDialogBuilder setCustomViewRes(int layoutRes) {
			return setCustomView(View.inflate(context, layoutRes, null));
		}

		public AlertDialogBuilder setCustomView(View view) {
			// Views that scroll by themselves are passed unwrapped; anything else is put in a
			// scroll view so long content stays reachable.
			boolean wrapInScrollView = true;
			if (view instanceof ScrollView
					|| view instanceof AdapterView
					|| view instanceof WebView) {
				wrapInScrollView = false;
			}
			params.customView(view, wrapInScrollView);
			return this;
		}

		public AlertDialogBuilder setItems(CharSequence[] items, final DialogInterface.OnClickListener listener) {
			params.items(items);
			params.itemsCallback(new MaterialDialog.ListCallback() {
				@Override
				public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
					// which is the tapped item's index, e.g. the first item passes 0.
					listener.onClick(dialog, which);
				}
			});
			return this;
		}

		public AlertDialogBuilder setAdapter(RecyclerView.Adapter adapter) {
			params.adapter(adapter, null);
			return this;
		}

		public AlertDialogBuilder setSingleChoiceItems(int itemsRes, int selectedIndex, DialogInterface.OnClickListener listener) {
			return setSingleChoiceItems(context.getResources().getTextArray(itemsRes), selectedIndex, listener);
		}

		public AlertDialogBuilder setSingleChoiceItems(CharSequence[] items, int selectedIndex, final DialogInterface.OnClickListener listener) {
			params.items(items);
			// Makes the callback fire on each tap, not only when the positive button confirms the
			// choice.
			params.alwaysCallSingleChoiceCallback();
			params.itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
				@Override
				public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
					listener.onClick(dialog, which);
					// Returning true accepts the tapped item as the new selection.
					return true;
				}
			});
			return this;
		}

		public AlertDialogBuilder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
			return setPositiveButton(context.getString(textRes), listener);
		}

		public AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			params.positiveText(text);
			params.positiveListener = listener;
			return this;
		}

		public AlertDialogBuilder setNeutralButton(int textRes, DialogInterface.OnClickListener listener) {
			return setNeutralButton(context.getString(textRes), listener);
		}

		public AlertDialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
			params.neutralText(text);
			params.neutralListener = listener;
			return this;
		}

		public AlertDialogBuilder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
			return setNegativeButton(context.getString(textRes), listener);
		}

		public AlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			params.negativeText(text);
			params.negativeListener = listener;
			return this;
		}

		public AlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
			params.cancelListener(onCancelListener);
			return this;
		}

		public AlertDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
			params.dismissListener(onDismissListener);
			return this;
		}

		public AlertDialogBuilder setButtonColorRes(int whichButton, int colorRes) {
			return setButtonColor(whichButton, ContextCompat.getColor(context, colorRes));
		}

		public AlertDialogBuilder setButtonColor(int whichButton, int color) {
			// Accepts only the three DialogInterface button constants; any other value throws.
			switch (whichButton) {
				case DialogInterface.BUTTON_POSITIVE:
					params.positiveColor(color);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					params.negativeColor(color);
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					params.neutralColor(color);
					break;
				default:
					throw new RuntimeException("Invalid button");
			}

			return this;
		}

		/**
		 * Uses {@link android.view.Gravity}
		 */
		public AlertDialogBuilder setGravity(int gravity) {
			// Converted by toGravity; unsupported values are logged and become START.
			params.contentGravity(toGravity(gravity));
			return this;
		}

		public AlertDialogBuilder setAutoDismiss(boolean autoDismiss) {
			params.autoDismiss(autoDismiss);
			return this;
		}

		public AlertDialogBuilder setCancelable2(boolean cancelable) {
			params.cancelable(cancelable);
			return this;
		}

		public FLAlertDialog create() {
			// Each call builds a new dialog from the same parameters.
			return params.build();
		}

		public FLAlertDialog show() {
			FLAlertDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}

	/**
	 * Only START, CENTER_HORIZONTAL, CENTER and END are recognised, compared as whole values.
	 * NO_GRAVITY and any other value, including LEFT or CENTER_VERTICAL, log an error and fall
	 * through to START. For example, Gravity.LEFT maps to START with an error logged, while
	 * Gravity.CENTER maps to CENTER.
	 */
	static GravityEnum toGravity(int gravity) {
		switch (gravity) {
			default:
			case Gravity.NO_GRAVITY:
				Log.e("FLAlertDialog", "Invalid gravity param");
			case Gravity.START:
				return GravityEnum.START;
			case Gravity.CENTER_HORIZONTAL:
			case Gravity.CENTER:
				return GravityEnum.CENTER;
			case Gravity.END:
				return GravityEnum.END;
		}
	}
}
