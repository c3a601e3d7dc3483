/*
 * A cancelable progress dialog built from a fixed layout: the constructor finds the message text,
 * the dismiss button and the spinner, and show positions the window once it is visible. The
 * dismiss button stays hidden until showDismissButton is called; after that, a tap cancels the
 * dialog.
 */
package flipboard.gui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import flipboard.resources.Resources2;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ColorUtils;
import flipboard.util.Log;

/**
 * A progress dialog with a message, a white spinner and an optional dismiss button.
 */
public class DismissableProgressDialog extends Dialog {

	/**
	 * -1 in these three fields means unset; they are protected so subclasses can assign them
	 * before show.
	 */
	protected int yPosition = -1;
	protected int xPosition = -1;
	protected int gravity = -1;

	private final TextView messageText;
	private final ImageButton dismissButton;
	
	public DismissableProgressDialog(Activity activity, int messageRes) {
		this(activity, activity.getResources().getString(messageRes));
	}
	
	public DismissableProgressDialog(Activity activity, String message) {
		super(activity, Resources2.Style.ProgressDialog);
		setContentView(Resources2.Layout2.progress_layout);

		messageText = (TextView) findViewById(Resources2.Id.text);
		setMessage(message);

		dismissButton = (ImageButton) findViewById(Resources2.Id.dimiss_button);
		// The spinner is tinted only on Lollipop and later; older versions keep the layout's own
		// colour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ProgressBar progressBar = (ProgressBar) findViewById(Resources2.Id.progress_bar);
			progressBar.getIndeterminateDrawable().setColorFilter(ColorUtils.colorFilter(-1));
		}

		setCancelable(true);
	}
	
	public void setMessage(String message) {
		messageText.setText(message);
	}

	/* Shows the dismiss button, which cancels the dialog */
	public void showDismissButton() {
		dismissButton.setVisibility(View.VISIBLE);
		dismissButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	@Override
	public void show() {
		// The work is handed to FlipboardManager's runOnUiThread, so show can be called from any
		// thread; window attributes are read only after super.show has created the window.
		FlipboardManager.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					DismissableProgressDialog.super.show();

					WindowManager.LayoutParams params = getWindow().getAttributes();
					// Left unset, the vertical offset becomes minus a quarter of the screen
					// height, e.g. a 1920 pixel screen gives y = -480.
					if (yPosition == -1) {
						WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
						int screenHeight = wm.getDefaultDisplay().getHeight();
						params.y = -screenHeight/4;
					}
					if (xPosition != -1) {
						params.x = xPosition;
					}
					if (gravity != -1) {
						params.gravity = gravity;
					}
					getWindow().setAttributes(params);
				} catch (IllegalStateException | WindowManager.BadTokenException e) {
					Log.MAIN.debugThrowable(e);
				}
			}
		});
	}
}
