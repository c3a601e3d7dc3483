/*
 * Shows a drawer list and fetches further pages of entries from Flap as the user scrolls to the
 * end. Paging starts only once both serviceId and pageKey are set. Each fetch asks for the page
 * named by pageKey, appends the results in a runnable posted through FlipboardManager, and stores
 * the next key the server returns. pageKey also stops overlapping requests: it is cleared while a
 * request runs and put back if the request fails. showEmptyMessage and showEmptyResource fill in
 * the list's empty view.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListResult;
import flipboard.resources.R;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;

import java.util.List;

/**
 * A content drawer view that shows a list of items and loads further pages while scrolling.
 */
public class ContentDrawerView extends RelativeLayout implements AbsListView.OnScrollListener {
    /**
     * ListView showing the drawer items
     */
    public ListView menuList;
    TextView emptyText;
    FLBusyView emptySpinner;
    public String serviceId;
    /**
     * Written by the posted runnables and read in onScroll; a null value means no fetch will
     * start.
     */
    public volatile String pageKey;
    private FLToolbar toolbar;

    public boolean hasContent = true;
    public ContentDrawerAdapter listAdapter;

    /**
     * Creates a new content drawer view.
     *
     * @param context       the context
     * @param attributeSet the attributes
     */
    public ContentDrawerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Creates a new content drawer view.
     *
     * @param context the context
     */
    public ContentDrawerView(Context context) {
        super(context);
    }

    /**
     * The layout must provide these ids. The ListView shows empty_container whenever the adapter
     * has no rows.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        menuList = (ListView) findViewById(R.id.menu_list_common);
        menuList.setEmptyView(findViewById(R.id.empty_container));
        emptyText = (FLTextView) findViewById(R.id.empty_text);
        emptySpinner = (FLBusyView) findViewById(R.id.empty_spinner);
        listAdapter = new ContentDrawerAdapter((FlipboardActivity) getContext(), null);
        menuList.setAdapter(listAdapter);
        toolbar = (FLToolbar) findViewById(R.id.toolbar);
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    /**
     * The scroll listener is only attached here, so setServiceId must come before this call for
     * paging to start.
     */
    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
        if (serviceId != null && pageKey != null)
            menuList.setOnScrollListener(this);
    }

    public void setHasContent(boolean hasContent) {
        this.hasContent = hasContent;
    }

    /**
     * Sets the items shown in the list.
     *
     * @param items the items
     */
    public void setItems(List<ContentDrawerListItem> items) {
        listAdapter.setItems(items);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (serviceId != null && pageKey != null) {
            // A fetch starts when the last row is on screen. For example, with firstVisibleItem
            // 10, 6 visible rows and 16 rows in total, 16 >= 16 starts a fetch; an empty list
            // never does.
            boolean shouldFetch = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;

            if (shouldFetch) {
                final String currentPageKey = pageKey;
                // Clearing the key makes the further onScroll calls that arrive while this request
                // runs skip the fetch.
                pageKey = null;
                final ContentDrawerAdapter adapter = listAdapter;

                adapter.showLoading();

                FlipboardManager.getInstance().getFlap().fetchSectionList(FlipboardManager.getInstance().getUser(), FlipboardManager.getInstance().findService(serviceId), currentPageKey, new Flap.SectionListCallback() {
                    @Override
                    public void onSuccess(final SectionListResult result) {

                        FlipboardManager.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                // Even when the result has no items, the loading row is removed
                                // and the next key is stored.
                                if (result.getItems() != null) {
                                    for (ContentDrawerListItem item : result.getItems()) {
                                        adapter.addItem(item);
                                    }
                                }
                                adapter.hideLoading();

                                // A null next key from the server ends pagination.
                                pageKey = result.pageKey;
                            }
                        });
                    }

                    @Override
                    public void onError(String errorMessage) {
                        FlipboardManager.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.hideLoading();
                                // Restoring the key lets the next scroll to the end retry the same
                                // page.
                                pageKey = currentPageKey;
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Every touch is reported as handled, so it does not reach the views behind the drawer.
        return true;
    }

    public void showEmptyResource(int resId, final boolean showSpinner) {
        Boolean columnCommentaryEnabled = true;
        Boolean aggregatorEnabled = false;
        // The two Boolean values are passed as format arguments that the string resource may use.
        String text = getResources().getString(resId, columnCommentaryEnabled, aggregatorEnabled);
        showEmptyMessage(text, showSpinner);
    }


    /**
     * The update is posted through FlipboardManager rather than applied at once. The null checks
     * cover a runnable that runs before onFinishInflate has found the views.
     */
    public void showEmptyMessage(final String message, final boolean showSpinner) {
        FlipboardManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (emptyText != null) {
                    emptyText.setText(message);
                    emptyText.setVisibility(VISIBLE);
                }
                if (emptySpinner != null) {
                    emptySpinner.setVisibility(showSpinner ? VISIBLE : GONE);
                }
            }
        });
    }
}
