/*
 * Lays out a header row (an avatar, an optional icon, a title and an optional comment, then a
 * bottom divider) above a wrapped child item view that renders the item this activity refers to.
 * bindItem decides which header parts show from the item's plain text and like subtype. It adjusts
 * the title and comment margins through setIcon, then passes display hints and the referred item
 * on to the child. onMeasure sizes the header first and gives the child whatever height is left,
 * and onLayout stacks the same parts from top to bottom. setChildView must run before any
 * measuring, binding or listener call, since those dereference the child.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import flipboard.gui.FLTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.resources.R;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

/**
 * Displays a user activity item (like or comment).
 */
public class ActivityItemView extends MarginViewGroup implements FeedItemView {
    /**
     * Left margin for the title and comment when no icon is shown; itemSpaceSmall replaces it when
     * the icon sits beside them. Both are read from dimension resources in onFinishInflate.
     */
    private int itemSpace;
    private int itemSpaceSmall;
    private ImageView avatarView;
    private ImageView iconView;
    private FLTextView titleView;
    private FLTextView commentView;
    private View dividerView;
    /**
     * Wrapped view for the referred item; it stays null until setChildView, and it also receives
     * the header's click listener.
     */
    private FeedItemView childView;
    private FeedItem item;

    public ActivityItemView(Context context) {
        super(context);
    }

    public ActivityItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActivityItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        avatarView = (ImageView) findViewById(R.id.activity_item_avatar);
        iconView = (ImageView) findViewById(R.id.activity_item_icon);
        titleView = (FLTextView) findViewById(R.id.activity_item_title);
        commentView = (FLTextView) findViewById(R.id.activity_item_comment);
        dividerView = findViewById(R.id.activity_item_divider_bottom);

        itemSpace = getResources().getDimensionPixelSize(R.dimen.item_space);
        itemSpaceSmall = getResources().getDimensionPixelSize(R.dimen.item_space_small);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The avatar's width plus margins is the first horizontal space taken away from the title
        // and comment width.
        measureChildNoMargins(avatarView, widthMeasureSpec, heightMeasureSpec);
        int startWidthNoTitle = getWidthWithMargins(avatarView);
        int startWidth = startWidthNoTitle;
        measureChildWithMargins(titleView, widthMeasureSpec, startWidth, heightMeasureSpec, 0);
        measureChildWithMargins(commentView, widthMeasureSpec, startWidth, heightMeasureSpec, 0);

        // When the icon shows, title and comment are measured twice: first to find their height,
        // which fixes the icon size, then again with the icon's width also removed so their text
        // wraps in the narrower space.
        if (iconView.getVisibility() != GONE) {
            // the icon is square and as tall as the title and comment together
            int measureSpec = MeasureSpec.makeMeasureSpec(titleView.getMeasuredHeight() + commentView.getMeasuredHeight(),
                    MeasureSpec.EXACTLY);
            iconView.measure(measureSpec, measureSpec);
            startWidth += getWidthWithMargins(iconView);
            measureChildWithMargins(titleView, widthMeasureSpec, startWidth, heightMeasureSpec, 0);
            measureChildWithMargins(commentView, widthMeasureSpec, startWidth, heightMeasureSpec, 0);
        }
        measureChildNoMargins(dividerView, widthMeasureSpec, heightMeasureSpec);

        int mainHeight = MeasureSpec.getSize(heightMeasureSpec);
        int titleAndCommentHeight = getHeightWithMargins(titleView) + getHeightWithMargins(commentView);
        // The header is the taller of the avatar and the title-plus-comment stack, plus the
        // divider; e.g. avatar 48, title 20, comment 30 and divider 1 give max(48, 50) + 1 = 51.
        int headerHeight = getHeightWithMargins(dividerView) + Math.max(getHeightWithMargins(avatarView), titleAndCommentHeight);
        // The child gets the full width, and the header height plus vertical padding is passed as
        // space already used, so it only gets the height that remains.
        measureChildWithMargins(childView.getView(), widthMeasureSpec, 0, heightMeasureSpec, headerHeight + getPaddingTop() + getPaddingBottom());

        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The view always takes the exact sizes from its parent's specs rather than wrapping its
        // content.
        setMeasuredDimension(width, mainHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        int right = r - l - getPaddingRight();
        int y = getPaddingTop();
        // The avatar and icon each advance x by the returned amount, so the title and comment
        // start to their right.
        x += layoutHorizontalStart(
                avatarView,
                x, y, y + getHeightWithMargins(avatarView),
                Gravity.CENTER_VERTICAL);
        // The icon is centered within the title-plus-comment height, which is also the height it
        // was measured to.
        x += layoutHorizontalStart(
                iconView,
                x, y, y +
                        getHeightWithMargins(titleView) + getHeightWithMargins(commentView),
                Gravity.CENTER_VERTICAL);

        y += layoutVerticalTop(titleView, y, x, right, Gravity.START);
        y += layoutVerticalTop(commentView, y, x, right, Gravity.START);
        // The divider and child restart at the left padding so they span the full width beneath
        // the header.
        y += layoutVerticalTop(dividerView, y, getPaddingLeft(), right, Gravity.START);
        layoutVerticalTop(childView.getView(), y, getPaddingLeft(), right, Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Must be called before measure, layout, bindItem or either listener setter, because all of
     * them use childView.
     */
    public void setChildView(FeedItemView childView) {
        this.childView = childView;
        addView(childView.getView());
    }

    @Override
    public void bindItem(Section section, FeedItem item) {
        boolean showActivity = false;

        // Empty or null plain text selects the compact header without avatar or comment; non-empty
        // text shows the author's avatar and name plus the comment.
        String commentPlainText = item.getPlainText();
        this.item = item;
        if (TextUtils.isEmpty(commentPlainText)) {
            // Like activities show a filled like icon next to the author's name; other empty-text
            // activities show only the item title.
            if (item.isLikeSubtype()) {
                updateAvatar(false, null);
                Drawable drawable = ResourcesCompat.getDrawable(FlipboardManager.getInstance().getResources(), R.drawable.ic_like_tall_filled, null);
                setIcon(drawable);
                titleView.setText(item.getAuthorDisplayName());
            } else {
                updateAvatar(false, null);
                setIcon(null);
                titleView.setText(item.getTitle());
            }
            commentView.setVisibility(GONE);
        } else {
            showActivity = true;
            updateAvatar(true, item.getAuthorImage());
            setIcon(null);
            titleView.setText(item.getAuthorDisplayName());
            commentView.setText(commentPlainText);
            commentView.setVisibility(VISIBLE);
        }

        // When the header already shows the comment and avatar, the referred item is told to hide
        // its own caption and avatar so they are not shown twice.
        if (item.getRefersTo() != null) {
            item.getRefersTo().setHideCaptionInAttribution(commentView.getVisibility() != GONE);
            item.getRefersTo().setHideAvatar(showActivity);
        }

        // The child is bound even when getRefersTo returns null.
        childView.bindItem(section, item.getRefersTo());
    }

    /**
     * Loads a circle-cropped avatar, with the default image as placeholder, when the URL is valid.
     * Otherwise it falls back to the default image, and it hides the avatar entirely when
     * showAvatar is false.
     */
    private void updateAvatar(boolean showAvatar, Image avatarImage) {
        if (showAvatar) {
            if (avatarImage != null && avatarImage.hasValidUrl()) {
                ImageLoader.with(getContext()).circleCrop().placeholder(R.drawable.avatar_default).load(avatarImage).into(avatarView);
            } else {
                avatarView.setImageResource(R.drawable.avatar_default);
            }
            avatarView.setVisibility(View.VISIBLE);
        } else {
            avatarView.setVisibility(View.GONE);
        }
    }

    /**
     * The margin changes take effect on the next measure pass; a null drawable hides the icon and
     * uses the wider text margin.
     */
    private void setIcon(Drawable drawable) {
        MarginLayoutParams titleMarginLayout = (MarginLayoutParams) titleView.getLayoutParams();
        MarginLayoutParams commentMarginLayout = (MarginLayoutParams) commentView.getLayoutParams();
        if (drawable == null) {
            titleMarginLayout.leftMargin = itemSpace;
            commentMarginLayout.leftMargin = itemSpace;
            iconView.setVisibility(View.GONE);
        } else {
            titleMarginLayout.leftMargin = itemSpaceSmall;
            commentMarginLayout.leftMargin = itemSpaceSmall;
            iconView.setVisibility(View.VISIBLE);
        }
        iconView.setImageDrawable(drawable);
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }

    @Override
    public boolean setTopOffset(int offset) {
        return false;
    }

    @Override
    public void setActionClickListener(int id, View.OnClickListener clickListener) {
        childView.setActionClickListener(id, clickListener);
    }

    /**
     * The same listener goes to the child, so taps on the referred item act like taps on the
     * header.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        childView.getView().setOnClickListener(l);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public FeedItem getItem() {
        return this.item;
    }
}
