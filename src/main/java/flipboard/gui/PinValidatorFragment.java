/*
 * Shows a PIN entry screen. A PIN accepted by FlipboardManager.isValid is saved as last_used, and
 * the host activity is finished while nextActivityClass starts in a new task. If the fragment is
 * destroyed without an accepted PIN, onDestroy sends the quit broadcast.
 */
package flipboard.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import flipboard.activities.BaseFragment;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.resources.Resources2;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;

public class PinValidatorFragment extends BaseFragment {
	/**
	 * Public and static, so whatever code sets it changes the destination for every later accepted
	 * PIN; it defaults to LaunchActivity.
	 */
	public static Class<? extends Activity> nextActivityClass = LaunchActivity.class;

	private boolean pinAccepted;
	private FLEditText pinInput;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(Resources2.Layout2.pin_screen, container, false);
		pinInput = (FLEditText) view.findViewById(Resources2.Id.pin_input);
		view.findViewById(Resources2.Id.pin_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitPin();
			}
		});
		pinInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down half of Enter submits, so one press does not submit twice;
				// returning true consumes it.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					submitPin();
					return true;
				}
				return false;
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Resize the window for the keyboard and show it at once, so the PIN field is ready to
		// type into.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	public void submitPin() {
		final String text = String.valueOf(pinInput.getText());
		FlipboardActivity activity = getFlipboardActivity();
		if (activity != null && text != null && FlipboardManager.getInstance().isValid(text)) {
			SharedPreferences prefs = FlipboardManager.getInstance().getPreferences();
			prefs.edit().putString("last_used", text).apply();
			ProgressToast.showMessage(activity, "Nicely done");
			// Set before finishing, so the check in onDestroy() sees the acceptance and skips
			// handleMissingPin.
			pinAccepted = true;
			activity.finish();
			Intent rootIntent = new Intent(activity, nextActivityClass);
			rootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(rootIntent);
			DisplayUtil.applyTransition(activity);
		} else {
			// A rejected PIN only warns; the screen stays and pinAccepted stays false.
			ProgressToast.showWarning(activity, "That's not valid");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Destroyed before any PIN was accepted, so the app is asked to quit through
		// sendQuitBroadcast.
		if (!pinAccepted) {
			FlipboardManager.getInstance().sendQuitBroadcast();
		}
	}

	public static Fragment newInstance() {
		return new PinValidatorFragment();
	}
}
