/*
 * Shows a horizontal row of clickable author avatars taken from status items, with a caption below
 * giving how many were shown. setItems rebuilds the avatar ImageViews and the caption text.
 * onMeasure then keeps visible only as many avatars as fit the given width and adds the caption's
 * height under the tallest avatar. onLayout places the avatars left to right from the top and the
 * caption at the bottom. The avatar cap is computed once from the screen width at construction, so
 * setItems never creates more views than could fit across the screen.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.gui.FLStaticTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.resources.Resources2;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Format;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of author avatars with a "shared by N of your friends" caption.
 */
public class AuthorAvatarsView extends MarginViewGroup {
    /**
     * Caption view, added once in initViews and kept across setItems calls; only its text and
     * colour change afterwards.
     */
    private FLStaticTextView sharedByText;
    private int authorIconSize;
    private int itemSpace;
    private int maxAvatars;
    /**
     * Avatar children in display order; setItems removes each from the view group before clearing
     * the list, so this list and the avatar children stay in step.
     */
    private List<ImageView> avatarViews;

    public AuthorAvatarsView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        Context context = getContext();
        sharedByText = new FLStaticTextView(context);
        sharedByText.setTextColor(android.support.v4.content.ContextCompat.getColor(context, Resources2.ColorRes.grey_text_attribution));
        sharedByText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The top margin is included by getHeightWithMargins in onMeasure, so it adds to the
        // view's total height.
        params.topMargin = getResources().getDimensionPixelOffset(Resources2.Dimen.item_space_very_small);
        addView(sharedByText, params);

        authorIconSize = getResources().getDimensionPixelSize(Resources2.Dimen.author_icon_size);
        itemSpace = getResources().getDimensionPixelSize(Resources2.Dimen.item_space);
        // Integer division floors, e.g. a 1080 px screen with 96 px icons and 24 px spacing gives
        // 1080 / 120 = 9 avatars at most.
        maxAvatars = DisplayUtil.getScreenWidth() / (authorIconSize + itemSpace);
        avatarViews = new ArrayList<>(maxAvatars);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = 0;
        int currentWidth = 0;
        // With a zero width from the spec no avatar is measured or has its visibility changed, and
        // the height is the caption's alone.
        if (maxWidth > 0) {
            // Measure the avatar views.
            int minSpacing = authorIconSize + itemSpace;
            // Count of avatars that fit, each budgeted icon plus spacing; e.g. width 500 with 96 +
            // 24 gives 4, so the fifth and later avatars are set GONE.
            int numRows = maxWidth / minSpacing;
            int numViews = avatarViews.size();
            for (int i = 0; i < numViews; i++) {
                View view = avatarViews.get(i);
                if (i < numRows) {
                    view.setVisibility(VISIBLE);
                    measureChildNoMargins(view, widthMeasureSpec, heightMeasureSpec);
                    currentWidth += getWidthWithMargins(view);
                    int desiredHeight = getHeightWithMargins(view);
                    maxHeight = Math.max(maxHeight, desiredHeight);
                } else {
                    view.setVisibility(GONE);
                }
            }
        }
        // Measure "shared by N of your friends" text.
        measureChildNoMargins(sharedByText, widthMeasureSpec, heightMeasureSpec);
        // The reported width is the wider of the visible avatar row and the caption, not the spec
        // size; the height is the tallest avatar plus the caption.
        maxWidth = Math.max(currentWidth, getWidthWithMargins(sharedByText));
        maxHeight += getHeightWithMargins(sharedByText);

        // Set the measured dimensions.
        setMeasuredDimension(maxWidth, maxHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childLeft = getPaddingLeft();
        int childTop = getPaddingTop();
        // Bottom edge of the content area in this view's own coordinates, passed with each child's
        // gravity.
        int childHeight = b - t - getPaddingBottom();

        // Layout avatar images.
        int x = childLeft;
        for (ImageView icon : avatarViews) {
            // Each avatar starts at the running x, which advances by the amount
            // layoutHorizontalStart returns for the previous one.
            x += layoutHorizontalStart(icon, x, childTop, childHeight, Gravity.TOP);
        }

        // Layout "shared by N of your friends" text.
        layoutHorizontalStart(sharedByText, childLeft, childTop, childHeight, Gravity.BOTTOM);
    }

    /**
     * Keeps items in list order and skips any that is not a status, lacks an author image with a
     * valid URL, or lacks an author section link; skipped items don't count toward the cap. E.g.
     * with a cap of 3 and items [non-status, A, B, C, D], only A, B and C get avatars and the
     * caption says 3. An empty list leaves no avatars and a count of zero.
     */
    public void setItems(List<FeedItem> items) {
        // Discard all existing items.
        for (View itemView : avatarViews) {
            removeView(itemView);
        }
        avatarViews.clear();
        // Add views for up to maxAvatars author icons.
        int size = items.size();
        int avatarsAdded = 0;
        for (int i = 0; i < size; i++) {
            if (avatarsAdded >= maxAvatars) {
                break;
            }
            final FeedItem item = items.get(i);
            if (!item.isStatus() || item.getAuthorImage() == null || !item.getAuthorImage().hasValidUrl()) {
                continue;
            }
            final FeedSectionLink authorLink = item.getAuthorSectionLink();
            if (authorLink == null) {
                continue;
            }

            final ImageView icon = new ImageView(getContext());
            final ViewGroup.MarginLayoutParams iconLayoutParams = new ViewGroup.MarginLayoutParams(authorIconSize, authorIconSize);
            // Only avatars after the first get a left margin, so the row starts flush and the
            // spacing sits between icons.
            if (avatarsAdded > 0) {
                iconLayoutParams.leftMargin = itemSpace;
            }
            ImageLoader.with(getContext())
                    .newRequest()
                    .placeholder(Resources2.DrawableRes.avatar_default)
                    .load(item.getAuthorImage())
                    .into(icon);
            addView(icon, iconLayoutParams);
            avatarViews.add(icon);
            avatarsAdded++;
            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // authorLink is captured per iteration, so each icon opens its own author's
                    // section.
                    SectionLauncher.forSectionLink(authorLink).openSection(getContext(), "layout");
                }
            });
        }
        // The number shown is the avatars actually added, not items.size().
        sharedByText.setText(Format.format(getResources().getString(Resources2.StringRes.shared_by_n_of_your_friends), avatarsAdded));
    }

    /**
     * Only the caption colour changes; the avatars are unaffected.
     */
    public void setInverted(boolean inverted) {
        sharedByText.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(),
                (inverted ? Resources2.ColorRes.white : Resources2.ColorRes.grey_text_attribution)));
    }
}
