/*
 * Backs a search result list that holds profile rows and a loading row. Each item's feedType picks
 * its view type: profile is 0, loading is 1, and anything else is IGNORE_ITEM_VIEW_TYPE. getView
 * binds the icon, the name with its verified mark, and the description into a reused or new
 * profile row. Loading rows get a separate layout and are disabled through isEnabled so they
 * cannot be tapped. Changes go through add, addAll and clear, which check for the UI thread and
 * notify the list.
 */
package flipboard.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import flipboard.resources.Resources2.Drawable;
import flipboard.resources.Resources2.Id;
import flipboard.resources.Resources2.Layout2;
import flipboard.model.SearchResultItem;
import flipboard.util.ImageLoader;
import flipboard.util.ShareHelper;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends BaseAdapter implements Filterable {
    static class SearchViewHolder {
        ImageView icon;
        UsernameTextView titleText;
        FLStaticTextView subtitleText;
    }

    private Context context;
    private final List<SearchResultItem> results = new ArrayList<>();
    private LayoutInflater inflater;

    public SearchResultAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
        int results_size = results.size();
        // A position at or past the end gets IGNORE_ITEM_VIEW_TYPE instead of throwing.
        if (position >= results_size || results.isEmpty()) {
            return IGNORE_ITEM_VIEW_TYPE;
        }
        SearchResultItem item = results.get(position);
        if (item.feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_PROFILE)) {
            return 0;
        } else if (item.feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_LOADING)) {
            return 1;
        } else {
            return IGNORE_ITEM_VIEW_TYPE;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Counts only types 0 and 1; ignored rows fall outside this count.
        return 2;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int results_size = results.size();
        if (position >= results_size || results.isEmpty()) {
            // Out-of-range positions return the convertView unchanged, which may be null.
            return convertView;
        }
        View retView;
        SearchViewHolder viewHolder;
        SearchResultItem item = results.get(position);
        int viewType = getItemViewType(position);
        // Every type except loading, ignored ones included, gets the profile layout.
        if (viewType != 1) {
            if (convertView != null) {
                retView = convertView;
                viewHolder = (SearchViewHolder) convertView.getTag();
            } else {
                // Inflated with no parent, so the list supplies the row's layout params.
                retView = (View) inflater.inflate(Layout2.source_profile_search_result, null);
                viewHolder = new SearchViewHolder();
                viewHolder.icon = (ImageView) retView.findViewById(Id.result_icon);
                viewHolder.titleText = (UsernameTextView) retView.findViewById(Id.title_text);
                viewHolder.subtitleText = (FLStaticTextView) retView.findViewById(Id.sub_title_text);
                retView.setTag(viewHolder);
            }
            // Without a URL the placeholder icon is set directly, so a recycled row never keeps
            // the previous result's picture.
            if (item.imageURL != null) {
                ImageLoader.with(inflater.getContext()).centerCrop().placeholder(Drawable.icon_profile_down).load(item.imageURL).into(viewHolder.icon);
            } else {
                viewHolder.icon.setImageResource(Drawable.icon_profile_down);
            }
            viewHolder.titleText.setText(item.title);
            viewHolder.titleText.setVerifiedType(item.verifiedType);
            // A null description is set to blank so the row does not keep old text.
            viewHolder.subtitleText.setText(item.description != null ? item.description : "");
        } else if (convertView == null) {
            // The loading row has no holder and is reused as it is.
            retView = View.inflate(context, Layout2.content_drawer_row_loading, null);
        } else {
            retView = convertView;
        }
        return retView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Loading rows cannot be selected; out-of-range rows and all other rows stay enabled.
        return getItemViewType(position) != 1;
    }

    public void add(SearchResultItem item) {
        // The list reads results while laying out, so each change is checked against the UI thread
        // and followed by notifyDataSetChanged.
        ShareHelper.assertUiThread("SearchListAdapter:add_item");
        results.add(item);
        notifyDataSetChanged();
    }

    public void addAll(List<SearchResultItem> items) {
        ShareHelper.assertUiThread("SearchListAdapter:addAll_items");
        results.addAll(items);
        notifyDataSetChanged();
    }

    public void clear() {
        ShareHelper.assertUiThread("SearchListAdapter:clear");
        results.clear();
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return null;
    }
}
