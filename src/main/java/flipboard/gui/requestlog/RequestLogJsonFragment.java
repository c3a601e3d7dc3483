/*
 * Shows one request log entry as pretty-printed JSON inside a view tree built in code. A
 * placeholder text appears first. An AsyncTask then formats the entry off the main thread and puts
 * the result in the text view. setLogEntry must be called before the view is created.
 */
package flipboard.gui.requestlog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import flipboard.activities.BaseFragment;
import flipboard.gui.FLTextView;
import flipboard.model.RequestLogEntry;
import flipboard.resources.Resources2;
import flipboard.toolbox.Util;

public class RequestLogJsonFragment extends BaseFragment {
	RequestLogEntry logEntry;

	public void setLogEntry(RequestLogEntry logEntry) {
		this.logEntry = logEntry;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Context context = inflater.getContext();

		int padding = context.getResources().getDimensionPixelSize(Resources2.Dimen.item_space);

		ScrollView scrollView = new ScrollView(context);
		scrollView.setPadding(padding, padding, padding, padding);
		// Lets the content fill the screen height even when the text is short.
		scrollView.setFillViewport(true);

		// Nested inside the vertical scroller so long JSON lines scroll sideways instead of
		// wrapping.
		HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
		scrollView.addView(horizontalScrollView);

		final FLTextView textView = new FLTextView(context);
		textView.setText("Parsing and formatting json...");
		horizontalScrollView.addView(textView);

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Runs on a background thread; onPostExecute then delivers the string on the main
				// thread.
				return loadJson(params);
			}

			@Override
			protected void onPostExecute(String result) {
				showResult(result);
			}

			protected String loadJson(Void... params) {
				return Util.toPrettyJson(logEntry);
			}
			
			protected void showResult(String result) {
				super.onPostExecute(result);
				textView.setText(result);
			}
		}.execute((Void) null);

		return scrollView;
	}

}
