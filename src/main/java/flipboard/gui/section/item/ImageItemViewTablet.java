/*
 * A tablet feed tile that shows one item's image filling the content area, with the title, source
 * host and attribution stacked upward from the bottom over a gradient, and a centred video button
 * for video items. onFinishInflate looks up the child views and bindItem fills them from a
 * FeedItem and Section. onMeasure and onLayout then size and place them. bindItem has to run
 * before a measure narrower than 300dp, because that measure rebinds a replacement attribution
 * from the stored section and item. Taps and long presses on the image, and taps on the video
 * button, are passed on to this view's own click handling.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.AttributionSmall;
import flipboard.gui.section.AttributionView;
import flipboard.gui.section.SectionCoverUtils;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

public class ImageItemViewTablet extends ViewGroup implements FeedItemView, View.OnClickListener, View.OnLongClickListener {

    public ImageItemViewTablet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private FLMediaView mediaView;
    private FLStaticTextView title;
    private FLTextView siteAttribution;
    private AttributionView attribution;
    private View gradient;
    private ImageButton videoIndicator;
    private FeedItem item;
    /**
     * Set once the standard attribution has been swapped for AttributionSmall, so the swap in
     * onMeasure happens at most once per instance; nothing resets it.
     */
    private boolean smallAttributionAdded;
    private Section section;

    /**
     * Gap in pixels used as the margin above the bottom edge, as the side inset of the text block,
     * and as the extra indent of the title and site label.
     */
    private final int itemSpace = getResources().getDimensionPixelSize(R.dimen.item_space_mini);

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // register for context menu items
        ((Activity) getContext()).registerForContextMenu(this);

        mediaView = (FLMediaView) findViewById(R.id.image);
        // The image is the main touch target, so its clicks and long clicks go through onClick and
        // onLongClick to the tile's own listeners.
        mediaView.setOnClickListener(this);
        mediaView.setOnLongClickListener(this);
        title = (FLStaticTextView) findViewById(R.id.title);
        siteAttribution = (FLTextView) findViewById(R.id.item_image_tablet_site_attribution);
        attribution = (AttributionView) findViewById(R.id.attribution);
        gradient = findViewById(R.id.gradient);
    }

    @Override
    public void bindItem(Section section, final FeedItem item) {
        // A call with a null section or item returns early and keeps the previous binding,
        // including any video button already present.
        if (section == null || item == null) {
            return;
        }
        this.item = item;
        this.section = section;
        setTag(item);
        // The old video button is removed before the new item is checked, so a recycled tile that
        // moves to a non-video item loses it and no tile ever holds two.
        if (videoIndicator != null) {
            removeView(videoIndicator);
            videoIndicator = null;
        }
        if (item.isVideo()) {
            videoIndicator = new ImageButton(getContext());
            videoIndicator.setBackground(null);
            videoIndicator.setImageResource(R.drawable.video_indicator);
            videoIndicator.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Button taps count as taps on the tile, the same as image taps.
                    ImageItemViewTablet.this.performClick();
                }
            });
            addView(videoIndicator);
        }

        Image image = item.getAvailableImage();
        // The dark gray color is the loading placeholder when an image exists, and it is shown
        // directly when the item has none.
        if (image != null) {
            ImageLoader.with(getContext()).placeholder(R.color.gray_dark).load(image).into(mediaView);
        } else {
            mediaView.setImageResource(R.color.gray_dark);
        }
        String textSnippet = item.getStrippedTitle();
        // Visibility is reset first because a recycled tile may have hidden the title for an
        // earlier item; the stripped title wins over the cover title, and with neither the title
        // is GONE and both onMeasure and onLayout skip it.
        title.setVisibility(VISIBLE);
        if (textSnippet != null) {
            title.setText(textSnippet);
        } else if (SectionCoverUtils.getCoverTitle(item) != null) {
            title.setText(SectionCoverUtils.getCoverTitle(item));
        } else {
            title.setVisibility(GONE);
        }

        String sourceDomain = SectionCoverUtils.getHostDisplayName(item);
        // A null host name hides the site label; otherwise tapping it fires an ACTION_VIEW intent
        // for the bound item's source URL, captured from the final parameter.
        if (sourceDomain != null) {
            siteAttribution.setVisibility(VISIBLE);
            siteAttribution.setText(sourceDomain);
            siteAttribution.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getSourceURL()));
                    getContext().startActivity(intent);
                }
            });
        } else {
            siteAttribution.setVisibility(GONE);
        }
        attribution.bind(section, item);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    /**
     * Measurement of positions and sizes of views @ItemImage style
     * <p/>
     * +-------------------+
     * |                   |
     * |                   |
     * |      Image        |
     * |                   |
     * |  +-------------+  |
     * |  | Top Section |  |
     * |  +-------------+  |
     * +-------------------+
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        final int useWidth = width;
        final int useHeight = height;
        // Width in dp is pixels divided by density, e.g. 600px at density 2.0 is 300dp and keeps
        // the standard attribution, while 598px gives 299 and swaps in AttributionSmall, which
        // gets the same id so lookups by id still find it.
        final int dp = (int) (useWidth / getResources().getDisplayMetrics().density);
        if (dp < 300 && !smallAttributionAdded) {
            removeView((View) attribution);
            attribution = new AttributionSmall(getContext());
            attribution.setId(R.id.attribution);
            attribution.bind(section, item.getPrimaryItem());
            addView((View) attribution);
            smallAttributionAdded = true;
        }


        // The image is measured exactly at this padded size, so it fills the whole content box.
        final int contentWidth = useWidth - getPaddingLeft() - getPaddingRight();
        final int contentHeight = useHeight - getPaddingTop() - getPaddingBottom();

        int childWidthMeasureSpec;
        int childHeightMeasureSpec;

        // Text may span the content width less one itemSpace on each side.
        int topSectionMaxWidth = contentWidth - (2 * itemSpace);
        int topSectionMaxHeight = contentHeight - getPaddingBottom() * 2;

        int titleWidthMeasureSpec;
        int titleHeightMeasureSpec;

        // Measure image
        attribution.setInverted(true);
        childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY);
        childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY);
        mediaView.measure(childWidthMeasureSpec, childHeightMeasureSpec);


        // Measure top section
        childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(topSectionMaxWidth, MeasureSpec.EXACTLY);
        // The attribution gets the full text width exactly and a height of at most the content
        // less two gaps; topSectionYOffset starts at the content height minus twice the bottom
        // padding and shrinks by the site label's height, and what remains caps the title's
        // height.
        childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(contentHeight - itemSpace * 2, MeasureSpec.AT_MOST);
        int topSectionYOffset = contentHeight - getPaddingBottom() * 2;

        titleWidthMeasureSpec = MeasureSpec.makeMeasureSpec(topSectionMaxWidth, MeasureSpec.AT_MOST);
        titleHeightMeasureSpec = MeasureSpec.makeMeasureSpec(topSectionMaxHeight, MeasureSpec.AT_MOST);
        attribution.measure(childWidthMeasureSpec, childHeightMeasureSpec);

        if (siteAttribution.getVisibility() == View.VISIBLE) {
            siteAttribution.measure(titleWidthMeasureSpec, titleHeightMeasureSpec);
            topSectionYOffset -= siteAttribution.getMeasuredHeight();
        }

        if (title.getVisibility() == View.VISIBLE) {
            title.measure(titleWidthMeasureSpec, MeasureSpec.makeMeasureSpec(topSectionYOffset, MeasureSpec.AT_MOST));
            // The gradient uses the tile's own width spec and an exact height of 1.5 times the
            // summed heights of title, site label and attribution, e.g. 60 + 20 + 40 = 120 gives
            // 180px; it is only re-measured while the title is visible.
            gradient.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)((title.getMeasuredHeight() + siteAttribution.getMeasuredHeight() + attribution.getMeasuredHeight()) * 1.5), MeasureSpec.EXACTLY));
        }
        if (videoIndicator != null) {
            // The video button wraps its drawable, limited to the content area.
            videoIndicator.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));
        }

        // The tile always reports the sizes from the specs, whatever their mode.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int left = getPaddingLeft();
        final int top = getPaddingTop();
        final int bottom = getPaddingBottom();

        final int useHeight = b - t;

        // Layout image
        mediaView.layout(left, top, left + mediaView.getMeasuredWidth(), top + mediaView.getMeasuredHeight());

        // Layout top section
        int topSectionLeft = left + itemSpace;
        // Pieces stack upward from here; the attribution's bottom sits one itemSpace above the
        // bottom padding.
        int topSectionTop = useHeight - bottom - itemSpace;
        // Layout attribution
        attribution.layout(topSectionLeft, topSectionTop - attribution.getMeasuredHeight(), topSectionLeft + attribution.getMeasuredWidth(), topSectionTop);

        // Layout title
        topSectionLeft += itemSpace;
        // The site label and title sit one more itemSpace to the right, each directly above the
        // last; e.g. with height 400, bottom padding 10, itemSpace 8 and a 40px attribution, the
        // attribution spans 342 to 382 and a 20px site label spans 322 to 342.
        topSectionTop = topSectionTop - attribution.getMeasuredHeight();
        if (siteAttribution.getVisibility() == View.VISIBLE) {
            siteAttribution.layout(topSectionLeft, topSectionTop - siteAttribution.getMeasuredHeight(), topSectionLeft + siteAttribution.getMeasuredWidth(), topSectionTop);
            topSectionTop = topSectionTop - siteAttribution.getMeasuredHeight();
        }

        if (title.getVisibility() == View.VISIBLE) {
            title.layout(topSectionLeft, topSectionTop - title.getMeasuredHeight(), topSectionLeft + title.getMeasuredWidth(), topSectionTop);
        }

        if (gradient.getVisibility() == View.VISIBLE) {
            // The gradient starts at x 0 with no padding and ends at the image's bottom edge, so
            // it darkens the image behind the text.
            gradient.layout(0, mediaView.getBottom() - gradient.getMeasuredHeight(), gradient.getMeasuredWidth(), mediaView.getBottom());
        }

        if (videoIndicator != null) {
            // The button is centred across the image's measured width from x 0, and down the image
            // from its top.
            int buttonLeft = mediaView.getMeasuredWidth() / 2 - videoIndicator.getMeasuredWidth() / 2;
            int buttonTop = mediaView.getTop() + mediaView.getMeasuredHeight() / 2 - videoIndicator.getMeasuredHeight() / 2;
            videoIndicator.layout(buttonLeft, buttonTop, buttonLeft + videoIndicator.getMeasuredWidth(), buttonTop + videoIndicator.getMeasuredHeight());
        }
    }

    @Override
    public void onClick(View v) {
        performClick();
    }

    @Override
    public boolean onLongClick(View v) {
        return performLongClick();
    }

    @Override
    public boolean isCollapsible() {
        // The tile cannot be collapsed, ignores top offsets and exposes no action touch targets.
        return false;
    }

    @Override
    public boolean setTopOffset(int top) {
        return false;
    }

    @Override
    public void setActionClickListener(int actionTouchTargetId, OnClickListener l) {

    }

    @Override
    public View getView() {
        return this;
    }

}
