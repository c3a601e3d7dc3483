/*
 * Lists the logged network requests from RequestLogger, showing each URL and how long ago it
 * started. Tapping a row opens RequestLogJsonFragment with that entry in the same container and
 * adds it to the back stack. Long-pressing a row copies its URL, and a menu item reloads the list.
 * Each load replaces the list's adapter and click handlers with new ones built around a copy of
 * the entries.
 */
package flipboard.gui.requestlog;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import flipboard.activities.BaseFragment;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.ProgressToast;
import flipboard.io.RequestLogger;
import flipboard.model.RequestLogEntry;
import flipboard.resources.Resources2;
import flipboard.toolbox.DisplayUtil;
import flipboard.util.RelativeTime;

import java.util.ArrayList;
import java.util.List;

public class RequestLogFragment extends BaseFragment {
	private ListView listView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout's root must be a ListView, since it is cast and returned as the fragment's
		// whole view.
		listView = (ListView) View.inflate(inflater.getContext(), Resources2.Layout2.left_drawer_listview, null);

		showEntries(RequestLogger.INSTANCE.loadEntries());
		
		// Needed for onCreateOptionsMenu to be called and the reload item to appear.
		setHasOptionsMenu(true);
		
		return listView;
	}
	
	private void showEntries(final List<RequestLogEntry> entries) {
		// The copy keeps the rows fixed even if the logger's list changes after loading; the menu
		// reload is how new entries appear here.
		final List<RequestLogEntry> shownEntries = new ArrayList<>(entries);
		BaseAdapter adapter = new BaseAdapter() {

			@Override
			public Object getItem(int position) {
				return getEntry(position);
			}

			@Override
			public int getCount() {
				return shownEntries.size();
			}

			public RequestLogEntry getEntry(int position) {
				return shownEntries.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				RequestLogViewHolder holder;
				// Rows are recycled: the text views are found and styled once when a row is first
				// inflated, then reached through the holder stored in the tag.
				if (convertView == null) {
					convertView = View.inflate(getActivity(), Resources2.Layout2.settings_click_row, null);
					holder = new RequestLogViewHolder();
					convertView.setTag(holder);
					
					holder.urlText = (FLStaticTextView) convertView.findViewById(Resources2.Id.settings_click_row_text);
					holder.urlText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					holder.urlText.setMaxLines(8);

					holder.timeText = (FLStaticTextView) convertView.findViewById(Resources2.Id.settings_click_row_footer);
					holder.timeText.setVisibility(View.VISIBLE);
				}
				else {
					holder = (RequestLogViewHolder) convertView.getTag();
				}
				
				RequestLogEntry entry = getEntry(position);
				holder.urlText.setText(entry.url);
				// Formats startTimeUTC as the time elapsed since the request began.
				holder.timeText.setText(RelativeTime.formatTimeSince(getActivity(), entry.startTimeUTC));
				
				return convertView;
			}
			
		};
		
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				RequestLogEntry entry = shownEntries.get(position);
				RequestLogJsonFragment fragment = new RequestLogJsonFragment();
				fragment.setLogEntry(entry);
				// Replaces this list inside fragment_container; the back-stack entry lets the back
				// key return to the list.
				getFragmentManager().beginTransaction().replace(Resources2.Id.fragment_container, fragment).addToBackStack("single log entry").commit();
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				DisplayUtil.copyToClipboard(getActivity(), entries.get(position).url);
				ProgressToast.makeText(getActivity(), "URL copied to clipboard.", Toast.LENGTH_SHORT).show();
				// Returning true consumes the long press so a normal click does not follow.
				return true;
			}
		});
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(Resources2.Menus.requests_log, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == Resources2.Id.flipboard_api_requests) {
			showEntries(RequestLogger.INSTANCE.loadEntries());
		}
		// Returns true for every item, so no selection reaches other handlers, even for items this
		// fragment does not act on.
		return true;
	}

	/**
	 * Holds the two text views of a recycled row so getView avoids repeated findViewById lookups.
	 */
	static class RequestLogViewHolder {
		FLStaticTextView urlText;
		FLStaticTextView timeText;
	}
}
