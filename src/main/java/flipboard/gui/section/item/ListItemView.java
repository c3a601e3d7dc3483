/*
 * A tablet feed tile that lists the items referring to one feed item as stacked rows, each with an
 * author avatar, a name, a subtitle of relative time and activity summary, and body text. bindItem
 * inflates one ListItemRow for each referring item and skips those whose original has no text.
 * onMeasure trims body text one line at a time, longest rows first, until the rows fit, then turns
 * leftover height into gaps that onLayout applies. Each row observes its primary item's commentary
 * and refreshes its subtitle through FlipboardManager.post, and it drops the observer when
 * detached. A click listener set on the list goes to every row, including rows bound later.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.app.R;
import flipboard.gui.CommentaryStrings;
import flipboard.gui.FLStaticTextView;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;
import flipboard.util.Log;
import flipboard.util.RelativeTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListItemView extends ViewGroup implements FeedItemView {

    /**
     * One row; its Comparable order is by descending visible line count, so sorting puts the rows
     * with the most lines first.
     */
    public static class ListItemRow extends ViewGroup implements FeedItem.CommentaryChangedObserver, Comparable {
        private ImageView avatar;
        private FLStaticTextView username;
        private FLStaticTextView subtitle;
        /**
         * Package-private so ListItemView can read its line height when working out how many lines
         * to remove.
         */
        FLStaticTextView bodyText;

        private FeedItem item;

        public ListItemRow(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onFinishInflate() {
            super.onFinishInflate();
            // register for context menu items
            ((Activity) getContext()).registerForContextMenu(this);

            avatar = (ImageView) findViewById(R.id.status_avatar);
            username = (FLStaticTextView) findViewById(R.id.status_username);
            subtitle = (FLStaticTextView) findViewById(R.id.subtitle);
            bodyText = (FLStaticTextView) findViewById(R.id.status_text);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The super call sets a provisional size; setMeasuredDimension at the end replaces it.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int itemSpace = getResources().getDimensionPixelSize(R.dimen.item_space_mini);

            int contentWidth = width - getPaddingLeft() - getPaddingRight();
            int contentHeight = height - getPaddingTop() - getPaddingBottom();

            // The avatar is measured exactly at its layout-param width and height.
            avatar.measure(MeasureSpec.makeMeasureSpec(avatar.getLayoutParams().width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(avatar.getLayoutParams().height, MeasureSpec.EXACTLY));

            // Name, subtitle and body share the width to the right of the avatar and its gap,
            // clamped at zero.
            int usernameWidth = Math.max(0, contentWidth - avatar.getMeasuredWidth() - itemSpace);
            username.measure(MeasureSpec.makeMeasureSpec(usernameWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));
            subtitle.measure(MeasureSpec.makeMeasureSpec(usernameWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));

            // When name and subtitle together overflow, the one narrower than half keeps its width
            // and the other takes the rest, and if both exceed half each gets half; e.g. width
            // 400, itemSpace 8, name 150, subtitle 300: 450 > 392 and 150 < 196, so subtitle gets
            // 400 - 150 - 8 = 242.
            if (username.getMeasuredWidth() + subtitle.getMeasuredWidth() > usernameWidth - itemSpace) {
                if (username.getMeasuredWidth() < (usernameWidth - itemSpace) / 2) {
                    subtitle.measure(MeasureSpec.makeMeasureSpec(usernameWidth - username.getMeasuredWidth() - itemSpace, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));
                } else if (subtitle.getMeasuredWidth() < (usernameWidth - itemSpace) / 2) {
                    username.measure(MeasureSpec.makeMeasureSpec(usernameWidth - subtitle.getMeasuredWidth() - itemSpace, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));
                } else {
                    username.measure(MeasureSpec.makeMeasureSpec((usernameWidth - itemSpace) / 2, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));
                    subtitle.measure(MeasureSpec.makeMeasureSpec((usernameWidth - itemSpace) / 2, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));
                }
            }

            // The body may use whatever height the name line leaves.
            int maxBodyTextHeight = Math.max(0, contentHeight - username.getMeasuredHeight());
            bodyText.measure(MeasureSpec.makeMeasureSpec(usernameWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(maxBodyTextHeight, MeasureSpec.AT_MOST));

            // The row reports only the body height it uses; e.g. content 200 and name 30 allow
            // 170, and a body of 100 makes the row 70 shorter than offered.
            setMeasuredDimension(width, height - Math.max(0, maxBodyTextHeight - bodyText.getMeasuredHeight()));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            int itemSpace = getResources().getDimensionPixelSize(R.dimen.item_space_mini);

            int yOffset = getPaddingTop();
            int xOffset = getPaddingLeft();

            // Layout avatar image
            avatar.layout(xOffset, yOffset, xOffset + avatar.getMeasuredWidth(), yOffset + avatar.getMeasuredHeight());
            // The name and body share this x; the subtitle is right-aligned against the right
            // padding on the same top line.
            xOffset += avatar.getMeasuredWidth() + itemSpace;

            // Layout username
            username.layout(xOffset, yOffset, xOffset + username.getMeasuredWidth(), yOffset + username.getMeasuredHeight());

            // layout subtitle
            subtitle.layout(width - getPaddingRight() - subtitle.getMeasuredWidth(), yOffset, width - getPaddingRight(), yOffset + subtitle.getMeasuredHeight());

            // The body starts below the name's height, not the subtitle's.
            yOffset += username.getMeasuredHeight();

            // Layout body text
            bodyText.layout(xOffset, yOffset, xOffset + bodyText.getMeasuredWidth(), yOffset + bodyText.getMeasuredHeight());
        }

        public void setItem(FeedItem item) {
            this.item = item;
            // The observer sits on the primary item and is taken off in onDetachedFromWindow.
            item.getPrimaryItem().addObserver(this);
            setTag(item);

            // Plain text is preferred and the stripped excerpt is the fallback.
            String excerpt = item.getPlainText();
            if(excerpt == null) {
                excerpt = item.getStrippedExcerptText();
            }

            bodyText.setText(excerpt);

            // The author image is circle-cropped and only loaded when it has a valid URL;
            // otherwise the default avatar is shown.
            if (item.getAuthorImage() != null && item.getAuthorImage().hasValidUrl()) {
                ImageLoader.with(getContext()).circleCrop().placeholder(R.drawable.avatar_default).load(item.getAuthorImage()).into(avatar);
            } else {
                avatar.setImageResource(R.drawable.avatar_default);
            }

            username.setText(item.getAuthorDisplayName());
            updateSubtitle();
        }

        void updateSubtitle() {
            // The creation date is multiplied by 1000L into milliseconds in long arithmetic, and
            // the activity summary is appended after " · " only when it is not empty.
            String subtitleText = RelativeTime.formatTimeAgo(getContext(), item.getDateCreated() * 1000L).toString();
            String commentLikes = CommentaryStrings.buildActivitySummary(getContext(), item.getPrimaryItem());
            if (commentLikes.length() > 0) {
                subtitleText += " \u00B7 " + commentLikes;
            }

            subtitle.setText(subtitleText);
        }

        @Override
        public void onCommentaryChanged(FeedItem item) {
            // The refresh goes through FlipboardManager.post instead of running inline, and it
            // always reads this row's own item, not the argument.
            FlipboardManager.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    updateSubtitle();
                }
            });
        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (item != null) {
                // The observer is removed on detach so the item no longer calls back into a row
                // that has left the window.
                item.getPrimaryItem().removeObserver(this);
            }
        }

        void setLineCount(int numLines) {
            bodyText.setMaxLines(numLines);
        }

        int getLineCount() {
            // Visible lines are the lesser of the max-lines limit and the lines the text actually
            // takes, so short text reports its real count.
            return Math.min(bodyText.getMaxLines(), bodyText.getLineCount());
        }

        public int compareLineCount(ListItemRow another) {
            // Subtracting this from another gives descending order by line count.
            return another.getLineCount() - this.getLineCount();
        }

        @Override
        public int compareTo(Object another) {
            return compareLineCount((ListItemRow) another);
        }
    }

    /**
     * Kept so rows inflated in later bindItem calls get the same listener.
     */
    private OnClickListener clickListener;
    /**
     * Extra gap worked out in onMeasure and used in onLayout; it keeps its old value when little
     * height is left over.
     */
    private int itemSpacing;

    public ListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bindItem(Section section, FeedItem item) {
        // Each call appends rows after any existing children; section is used only in the warning.
        for (FeedItem feedItem : item.getReferredByItems()) {
            ListItemRow templateView = (ListItemRow) inflate(getContext(), R.layout.item_listitem_tablet, null);
            if (clickListener != null) {
                templateView.setOnClickListener(clickListener);
            }
            // The row shows the referring item's original, which is skipped with a warning when
            // both its plain text and its excerpt are null or empty.
            FeedItem primary = feedItem.findOriginal();
            if(primary.getPlainText() == null || primary.getPlainText().length() <= 0) {
                if(primary.getStrippedExcerptText() == null || primary.getStrippedExcerptText().length() <= 0) {
                    Log.MAIN.warn("Got invalid status item from server: %s in feed %s", feedItem.getId(), section.getRemoteId());
                    continue;
                }
            }
            templateView.setItem(primary);
            addView(templateView);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int itemSpace = getResources().getDimensionPixelSize(R.dimen.item_space_mini);

        int contentWidth = width - getPaddingLeft() - getPaddingRight();
        int contentHeight = height - getPaddingTop() - getPaddingBottom();

        // Each row may take up to twice its even share of the height, e.g. 600px across 3 rows
        // allows 400; Math.max avoids dividing by zero with no rows.
        int maxItemHeight = height * 2 / Math.max(1, getChildCount());
        int requiredHeight = 0;
        List<ListItemRow> listItemRows = new ArrayList<ListItemRow>();

        for (int i = 0; i < getChildCount(); i++) {
            ListItemRow listItemRow = (ListItemRow) getChildAt(i);
            listItemRow.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(maxItemHeight, MeasureSpec.AT_MOST));
            // The total is the row heights plus one itemSpace for each of the n - 1 gaps between
            // rows.
            requiredHeight += listItemRow.getMeasuredHeight();
            if (i > 0) {
                requiredHeight += itemSpace;
            }
            listItemRows.add(listItemRow);
        }

        int remainingHeight = contentHeight;
        if (requiredHeight > contentHeight) {
            Collections.sort(listItemRows);
            // The overflow divided by the first row's body line height gives the lines to drop,
            // e.g. 90px over at 30px per line means 3 lines.
            int numLinesToRemove = (int) Math.ceil((requiredHeight - contentHeight) / listItemRows.get(0).bodyText.getLineHeight());
            // Each pass lowers by one every leading row at the current maximum line count until
            // the budget runs out, so the list stays in descending order; e.g. counts 5,5,3 with 3
            // to drop become 4,4,3 and then 3,4,3.
            while (numLinesToRemove > 0) {
                int currentLineCount = listItemRows.get(0).getLineCount();
                // Trimming stops once the longest row is down to one line, so no row loses its
                // last line.
                if (currentLineCount <= 1) {
                    break;
                }
                int indexToBeginRemoving = 0;
                while (indexToBeginRemoving < listItemRows.size() && numLinesToRemove > 0 && listItemRows.get(indexToBeginRemoving).getLineCount() == currentLineCount) {
                    listItemRows.get(indexToBeginRemoving).setLineCount(currentLineCount - 1);
                    indexToBeginRemoving++;
                    numLinesToRemove--;
                }
            }
            // Rows are re-measured in child order, each capped by both its share and the height
            // still free, which drops by each row and gap and never goes below zero.
            for (int i = 0; i < getChildCount(); i++) {
                ListItemRow listItemRow = (ListItemRow) getChildAt(i);
                listItemRow.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(Math.min(maxItemHeight, remainingHeight), MeasureSpec.AT_MOST));
                remainingHeight = remainingHeight - listItemRow.getMeasuredHeight() - itemSpace;
                remainingHeight = Math.max(0, remainingHeight);
            }
        } else {
            remainingHeight -= requiredHeight;
        }

        // Leftover height is split into n + 1 gaps (above, between and below the rows) and capped
        // at three itemSpace; e.g. 120px left, 3 rows, itemSpace 8 gives 30, capped to 24.
        if (remainingHeight > itemSpace) {
            itemSpacing = remainingHeight / (getChildCount() + 1);
            itemSpacing = Math.min(itemSpacing, 3 * itemSpace);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int itemSpace = getResources().getDimensionPixelSize(R.dimen.item_space_mini);

        // The first row starts one itemSpacing below the top padding, and each later row follows
        // after the previous row's height, an itemSpace and another itemSpacing.
        int yOffset = getPaddingTop() + itemSpacing;

        for (int i = 0; i < getChildCount(); i++) {
            View listItemRow = getChildAt(i);
            listItemRow.layout(getPaddingLeft(), yOffset, getPaddingLeft() + listItemRow.getMeasuredWidth(), yOffset + listItemRow.getMeasuredHeight());
            yOffset += listItemRow.getMeasuredHeight() + itemSpace + itemSpacing;
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        // The listener is stored for future rows and applied to rows already present.
        this.clickListener = l;
        for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
            getChildAt(i).setOnClickListener(l);
        }
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }

    @Override
    public boolean setTopOffset(int top) {
        return false;
    }

    @Override
    public FeedItem getItem() {
        // The list has no single item of its own and returns null.
        return null;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setActionClickListener(int actionTouchTargetId, OnClickListener l) {

    }
}
