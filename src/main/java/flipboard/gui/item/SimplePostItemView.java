/*
 * Renders one feed item as a tappable card with a title, an attribution row (publisher, separator,
 * comment icon and count), an optional image and a flip button. bind copies the item's text,
 * colors and image into the inflated children: light text over a full-size image, or dark text
 * beside an image one third of the card's width, according to imageMode. onMeasure and onLayout
 * branch on the same imageMode, so setImageMode rebinds the current item. While attached, the view
 * observes the item's primary item and refreshes the count and separator when its commentary
 * changes.
 */
package flipboard.gui.item;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.gui.section.SectionCoverUtils;
import flipboard.gui.section.SectionItemOpener;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.ValidItem;
import flipboard.model.ValidItemConverterKt;
import flipboard.resources.Resources2;
import flipboard.service.Section;
import flipboard.toolbox.ColorUtils;
import flipboard.util.ImageLoader;
import flipboard.util.ShareHelper;
import flipboard.util.SocialHelper;

/**
 * A view for showing a simple post item.
 *
 * Supports two image modes:
 *   - IMAGE_MODE_SMALL               - a small image beside the text
 *   - IMAGE_MODE_FULLSCREEN_OVERLAY  - a full-size image with the text drawn over it in a light color
 */
public class SimplePostItemView extends MarginViewGroup implements FeedItem.CommentaryChangedObserver {

    public static final int IMAGE_MODE_SMALL = 0;
    public static final int IMAGE_MODE_FULLSCREEN_OVERLAY = 1;
    /**
     * Only IMAGE_MODE_FULLSCREEN_OVERLAY is compared against, so any other value follows the
     * small-image branches in bind, onMeasure and onLayout.
     */
    private int imageMode = IMAGE_MODE_SMALL; // 0=small, 1=large

    private FLMediaView image;
    private FLStaticTextView title;
    private View attribution;
    private FLStaticTextView publisher;
    private FLChameleonImageView commentaryIcon;
    private FLStaticTextView commentaryCount;
    private FLStaticTextView separator;
    private FLChameleonImageView topicFlipButton;

    private FeedItem item;
    private String from;
    private Section section;
    private View touchFeedback;

    public SimplePostItemView(Context context) {
        super(context);
        init(context);
    }

    /**
     * The click handlers read item, section and from when tapped, not when created, so they always
     * act on the most recently bound item.
     */
    private void init(final Context context) {
        LayoutInflater.from(context).inflate(Resources2.Layout2.simple_post_item, this);
        image = findViewById(Resources2.Id.simple_post_item_image);
        title = findViewById(Resources2.Id.simple_post_item_title);
        attribution = findViewById(Resources2.Id.simple_post_item_attribution);
        publisher = findViewById(Resources2.Id.simple_post_item_publisher);
        commentaryIcon = findViewById(Resources2.Id.simple_post_item_commentary_icon);
        commentaryCount = findViewById(Resources2.Id.simple_post_item_commentary_count);
        separator = findViewById(Resources2.Id.simple_post_item_separator);
        topicFlipButton = findViewById(Resources2.Id.simple_post_item_topic_flip_button);
        topicFlipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flip UI receives this card as its source view, together with the bound item
                // and that item's publisher.
                SocialHelper.showFlipUi((FlipboardActivity) getContext(), SimplePostItemView.this, null, item, "partner_end_card", item.getPublisher());
            }
        });
        touchFeedback = findViewById(Resources2.Id.simple_post_item_touch_feedback);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // toValidItem can return null, and in that case a tap does nothing.
                ValidItem<FeedItem> feedItemValidItem = ValidItemConverterKt.toValidItem(item);
                if (feedItemValidItem != null){
                    // The cast requires this view to be constructed with a FlipboardActivity as
                    // its context.
                    FlipboardActivity flipboardActivity = (FlipboardActivity) context;
                    SectionItemOpener.openItemFromFeed(feedItemValidItem, section, 0, flipboardActivity, false, SimplePostItemView.this, from);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both spec sizes are used as they are, whatever their mode, so the card always takes the
        // full size it is offered.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int measuredWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int measuredHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        touchFeedback.measure(measuredWidthSpec, measuredHeightSpec);
        // The flip button is measured first because in overlay mode its width with margins is the
        // space the text must leave free.
        measureChildNoMargins(topicFlipButton, widthMeasureSpec, heightMeasureSpec);
        int remainingWidth;

        if (imageMode == IMAGE_MODE_FULLSCREEN_OVERLAY) {
            image.measure(measuredWidthSpec, measuredHeightSpec);
            // In overlay mode the text runs across the image and only avoids the flip button; in
            // small mode it avoids the image column.
            remainingWidth = getWidthWithMargins(topicFlipButton);
        } else {
            // For example, a width of 900 gives an image exactly 300 wide, while the height spec
            // is passed through unchanged.
            int imageWidth = width / 3;
            measureChildNoMargins(image, MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            remainingWidth = getWidthWithMargins(image);
        }

        measureChildWithMargins(attribution, widthMeasureSpec, remainingWidth, heightMeasureSpec, 0);
        // The attribution's height is passed as used height, so the title gets only the vertical
        // space left above the attribution row.
        measureChildWithMargins(title, widthMeasureSpec, remainingWidth, heightMeasureSpec, getHeightWithMargins(attribution));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // edge is the inner bottom line, and the text is stacked upward from it.
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();
        int top = getPaddingTop();
        int bottom = b - t;
        int edge = bottom - getPaddingBottom();

        // The flip button is pinned to the bottom end corner.
        layoutVerticalBottom(topicFlipButton, edge, left, right, Gravity.END);

        if (imageMode == IMAGE_MODE_FULLSCREEN_OVERLAY) {
            // The overlay image starts at the origin and ignores padding, so it covers the whole
            // card.
            image.layout(0, 0, image.getMeasuredWidth(), image.getMeasuredHeight());
        } else {
            layoutVerticalTop(image, top, left, right, Gravity.END);

            int textHeight = getHeightWithMargins(title) + getHeightWithMargins(attribution);
            // This centers the text block vertically: with height 600, zero bottom padding and 200
            // of text, edge becomes 600 - (600 - 200) / 2 = 400, so the text fills 200 to 400.
            edge -= (bottom - textHeight) / 2;
        }

        // Subtracting the attribution's layout result from edge gives the line that the title is
        // placed directly above.
        int nextEdge = edge - layoutVerticalBottom(attribution, edge, left, right, Gravity.START);
        layoutVerticalBottom(title, nextEdge, left, right, Gravity.START);

        touchFeedback.layout(0, 0, touchFeedback.getMeasuredWidth(), touchFeedback.getMeasuredHeight());
    }

    public int getImageMode() {
        return imageMode;
    }

    /**
     * Nothing happens if the mode is unchanged; without a bound item the new mode takes effect at
     * the next bind, because bind requires a non-null item.
     */
    public void setImageMode(int imageMode) {
        if (this.imageMode != imageMode) {
            this.imageMode = imageMode;
            if (item != null)
                bind(section, item);
        }
    }

    @Override
    public void onCommentaryChanged(FeedItem item) {
        // The order matters, because the separator check reads the comment icon visibility that
        // updateCommentCount has just set.
        updateCommentCount(item);
        updateSeparatorVisibility();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration uses getPrimaryItem, the same object bind observes, so add and remove stay
        // paired.
        if (item != null)
            item.getPrimaryItem().addObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (item != null)
            item.getPrimaryItem().removeObserver(this);
    }

    private void updateCommentCount(FeedItem item) {
        // A count of zero or less hides both the icon and the number.
        int count = item.getCommentary().commentCount;
        if (count > 0) {
            commentaryIcon.setVisibility(View.VISIBLE);
            commentaryCount.setVisibility(View.VISIBLE);
            commentaryCount.setText(String.valueOf(count));
        } else {
            commentaryIcon.setVisibility(View.GONE);
            commentaryCount.setVisibility(View.GONE);
        }
    }

    private void updateSeparatorVisibility() {
        // The separator shows only between two visible parts; for example, with no comments the
        // icon is gone and so is the separator.
        boolean showSeparator = commentaryIcon.getVisibility() != GONE && publisher.getVisibility() != GONE;
        separator.setVisibility(showSeparator ? VISIBLE : GONE);
    }

    public void bind(Section section, FeedItem item) {
        setTag(item);
        this.section = section;
        // While attached, the commentary observer moves from the previous item to the new one.
        if (isAttachedToWindow() && this.item != null) {
            this.item.getPrimaryItem().removeObserver(this);
        }
        this.item = item;
        if (isAttachedToWindow()) {
            item.getPrimaryItem().addObserver(this);
        }
        // The count comes from the primary item, which is also the object whose commentary changes
        // are observed.
        updateCommentCount(this.item.getPrimaryItem());

        // Overlay mode uses the light color for every text element so it reads over the image;
        // small mode uses black and light gray.
        if (imageMode == IMAGE_MODE_FULLSCREEN_OVERLAY) {
            title.setTextColorResource(Resources2.ColorRes.background_light);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(Resources2.Dimen.section_simple_post_item_title));
            publisher.setTextColorResource(Resources2.ColorRes.background_light);
            separator.setTextColorResource(Resources2.ColorRes.background_light);
            commentaryIcon.setColorFilter(ColorUtils.colorFilterFromResource(getContext(), Resources2.ColorRes.background_light));
            commentaryCount.setTextColorResource(Resources2.ColorRes.background_light);
        } else {
            title.setTextColorResource(Resources2.ColorRes.text_black);
            publisher.setTextColorResource(Resources2.ColorRes.text_lightgray);
            separator.setTextColorResource(Resources2.ColorRes.text_lightgray);
            commentaryIcon.setColorFilter(ColorUtils.colorFilterFromResource(getContext(), Resources2.ColorRes.text_lightgray));
            commentaryCount.setTextColorResource(Resources2.ColorRes.text_lightgray);
        }

        title.setText(item.getStrippedTitle());


        // The author link title is used unless it is null or contains the excluded host string;
        // otherwise the host display name is used, and if that is also empty, the publisher view
        // is hidden.
        FeedSectionLink link = item.getAuthorSectionLink();
        String author = null;
        if (link != null && link.title != null && !link.title.contains("cdn.flipboard.com"))
            author = link.title;
        if (author == null || author.isEmpty())
            author = SectionCoverUtils.getHostDisplayName(item);
        if (author != null && !author.isEmpty()) {
            publisher.setVisibility(VISIBLE);
            publisher.setText(author);
        } else {
            publisher.setVisibility(GONE);
        }

        // This runs after the publisher visibility is decided, because the separator depends on
        // it.
        updateSeparatorVisibility();

        // The image and background are reset before every bind so a recycled view does not keep
        // the previous item's image or black background.
        image.reset();
        setBackground(null);
        Image smallImage = item.getAvailableImage();
        ShareHelper.setChameleonToggle(topicFlipButton, smallImage != null, false);
        if (smallImage != null) {
            image.setVisibility(VISIBLE);
            // A nocrop hint switches to FIT_CENTER, so the whole image shows without cropping.
            if (smallImage.getOriginal_hints() != null && smallImage.getOriginal_hints().contains("nocrop"))
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The media view gets the original dimensions before the load request starts.
            image.setMediaSize(smallImage.getOriginal_width(), smallImage.getOriginal_height());
            // The light gray placeholder shows until the image arrives.
            ImageLoader.with(getContext()).newRequest().placeholder(Resources2.ColorRes.lightgray_background).load(smallImage).into(image);
            ShareHelper.setChameleonToggle(topicFlipButton, true, false);
        } else {
            image.setVisibility(GONE);
            // In overlay mode without an image, a black background keeps the light text readable.
            if (imageMode == IMAGE_MODE_FULLSCREEN_OVERLAY)
                setBackgroundColor(ContextCompat.getColor(getContext(), Resources2.ColorRes.true_black));
        }
    }
    
    /**
     * The value is handed to the item opener when the card is tapped, so set it before the card
     * can be tapped.
     */
    public void setFrom(String from) {
        this.from = from;
    }
}
