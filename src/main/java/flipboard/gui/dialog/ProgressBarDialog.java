/*
 * A cancelable dialog with a message and a determinate progress bar, tinted with the colour int
 * -1, whose value runs from 0 to 100.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import flipboard.resources.Resources2;
import flipboard.toolbox.ColorUtils;

public class ProgressBarDialog extends Dialog {
	private final ProgressBar progressBar;

	public ProgressBarDialog(Context context, String message) {
		super(context, Resources2.Style.ProgressDialog);
		setContentView(Resources2.Layout2.progress_bar_layout);

		TextView textView = (TextView) findViewById(Resources2.Id.text);
		textView.setText(message);
		progressBar = (ProgressBar) findViewById(Resources2.Id.progress_bar);
		progressBar.setMax(100);
		progressBar.setIndeterminate(false);
		progressBar.getProgressDrawable().setColorFilter(ColorUtils.colorFilter(-1));
		setCancelable(true);
	}

	/**
	 * Values are in percent; ProgressBar clamps anything outside 0 to 100, e.g. 150 shows a full
	 * bar.
	 */
	public void setProgress(int progress) {
		progressBar.setProgress(progress);
	}
}
