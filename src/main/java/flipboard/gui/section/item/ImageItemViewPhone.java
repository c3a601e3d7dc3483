/*
 * Measures and lays out its children by hand. bindItem loads the image, adds a video indicator
 * button for video items, and sets the attribution, topic tag and service icon. onMeasure decides
 * whether the image counts as large: a large image fills the view under a gradient with white
 * text, while otherwise the image is fitted above the attribution and action bar. onLayout pins
 * the action bar to the bottom and the attribution above it, then positions the image, tag,
 * gradient and indicator relative to them. hasLargeImage is written in onMeasure and read by
 * onLayout and isCollapsible, so it reflects the latest measure pass.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.SectionCoverUtils;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.resources.R;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.DisplayUtil;
import flipboard.util.ImageLoader;
import flipboard.util.LinkTextUtils;

/**
 * An item view for phones that shows an item's image together with its attribution, topic tag and action bar.
 */
public class ImageItemViewPhone extends ViewGroup implements
        View.OnClickListener,
        View.OnLongClickListener,
        FeedItemView {

    private FLMediaView mediaView;
    private ImageButton videoIndicator;
    private boolean inverted;
    private boolean fullBleed;
    private int itemSpace;
    private boolean hasLargeImage;
    private View gradientView;
    private ItemActionBar actionBar;
    private TopicTagView topicTagView;
    private LinearLayout attributionWrapper;
    private FLMediaView serviceIconView;
    private FLTextView attributionText;
    /**
     * Resolved when the view is constructed, and used as the topic tag's left inset in both layout
     * branches.
     */
    private final int horizontalPadding = getResources().getDimensionPixelSize(R.dimen.item_space_mini);
    private int actionBarHeight;
    private FeedItem feedItem;
    private Section section;

    public ImageItemViewPhone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        mediaView = findViewById(R.id.image);
        mediaView.setOnClickListener(this);
        mediaView.setOnLongClickListener(this);
        // itemSpace is the gap used in both measure and layout: below the image before the
        // attribution, and as the topic tag's bottom offset.
        itemSpace = getResources().getDimensionPixelSize(R.dimen.item_space);
        gradientView = findViewById(R.id.gradient_bottom);
        actionBar = findViewById(R.id.item_action_bar);
        topicTagView = findViewById(R.id.item_image_phone_topic_tag);
        attributionWrapper = findViewById(R.id.item_image_phone_attribution_wrapper);
        serviceIconView = findViewById(R.id.item_image_phone_service_icon);
        attributionText = findViewById(R.id.item_image_phone_attribution_text);
        actionBarHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
    }

    @Override
    public void bindItem(Section section, final FeedItem feedItem) {
        this.feedItem = feedItem;
        this.section = section;

        setTag(feedItem);

        // The previous item's indicator goes, and a new one is added for a video item.
        removeView(videoIndicator);
        videoIndicator = null;
        if (feedItem.isVideo()) {
            // The indicator is created in code, which is why onMeasure and onLayout handle it only
            // when it is non-null.
            videoIndicator = new ImageButton(getContext());
            videoIndicator.setBackground(null);
            videoIndicator.setImageResource(R.drawable.video_indicator);
            videoIndicator.setOnClickListener(this);
            addView(videoIndicator);
        }

        Image image = feedItem.getAvailableImage();
        if (image != null) {
            ImageLoader.with(getContext())
                    .placeholder(R.color.gray_dark)
                    .load(image)
                    .into(mediaView);
            if (feedItem.isVideo() && (image.getOriginal_width() <= 0 || image.getOriginal_height() <= 0)) {
                // a video without known dimensions gets a 16:9 media size
                mediaView.setMediaSize(1280, 720);
            }
        } else {
            // Without an image, the media view shows the same gray as the loading placeholder.
            mediaView.setImageResource(R.color.gray_dark);
        }

        actionBar.bind(section, feedItem);
        // Retweet text goes into the action bar caption and the attribution text is cleared;
        // other items get a built attribution line.
        if (feedItem.getPrimaryItem().isRetweetText()) {
            attributionText.setText(null);
            String retweetCaption = feedItem.getPrimaryItem().findOriginal().getPlainText();
            if (!TextUtils.isEmpty(retweetCaption)) {
                actionBar.setCaptionText(retweetCaption);
            }
        } else {
            attributionText.setText(buildAttributionText(feedItem));
        }
        FeedSectionLink topicSectionLink = feedItem.getTopicSectionLink();
        if (topicSectionLink != null && !TextUtils.isEmpty(topicSectionLink.title)) {
            topicTagView.bind(section, feedItem, topicSectionLink);
            topicTagView.setVisibility(VISIBLE);
        } else {
            topicTagView.setVisibility(GONE);
        }
        topicTagView.setSelected(true);

        FeedItem original = feedItem.getPrimaryItem().findOriginal();
        ConfigService authorService = FlipboardManager.getInstance().findService(original.socialServiceName());
        // The icon appears only when the original's social service is found, its service is
        // neither of the two names excluded here, and the service has an icon.
        boolean hasServiceIcon = authorService != null && !"twitter".equals(original.getService()) && !"googlereader".equals(original.getService()) && authorService.getIcon() != null;
        if (hasServiceIcon) {
            ImageLoader.with(getContext()).load(authorService.getIcon()).into(serviceIconView);
            serviceIconView.setVisibility(VISIBLE);
        } else {
            serviceIconView.setVisibility(GONE);
        }
    }

    /**
     * Joins title, author and host domain, inserting the separator string before a part whenever
     * text already precedes it. For title "T", author "A" and domain "D", the result is T,
     * separator, A, separator, D. The title falls back to the cover title only when the stripped
     * title is null, not when it is empty.
     */
    private CharSequence buildAttributionText(FeedItem feedItem) {
        SpannableStringBuilder attributionText = new SpannableStringBuilder();

        String title = feedItem.getStrippedTitle();
        if (title == null) {
            title = SectionCoverUtils.getCoverTitle(feedItem);
        }
        if (!TextUtils.isEmpty(title)) {
            attributionText.append(title);
        }

        FeedItem items = feedItem.getPrimaryItem();
        FeedItem original = items.findOriginal();

        if (!TextUtils.isEmpty(attributionText)) {
            attributionText.append(getResources().getText(R.string.attribution_inline_activity_separator));
        }
        // Author links are built from the original item, with the section and the literal "detail"
        // passed through to LinkTextUtils.
        CharSequence author = LinkTextUtils.buildAuthorText(original, section, "detail");
        if (author != null) {
            attributionText.append(author);
        }

        String domain = SectionCoverUtils.getHostDisplayName(feedItem);
        if (!TextUtils.isEmpty(domain)) {
            if (!TextUtils.isEmpty(attributionText)) {
                attributionText.append(getResources().getText(R.string.attribution_inline_activity_separator));
            }
            attributionText.append(domain);
        }

        return attributionText;
    }

    @Override
    public FeedItem getItem() {
        return feedItem;
    }

    @Override
    public void setActionClickListener(int buttonIndex, OnClickListener listener) {
        // Only button index 0 is wired, to the action bar's view; other indices are ignored.
        switch (buttonIndex) {
        case 0:
            View actionButton = actionBar.getActionView(buttonIndex);
            if (actionButton != null) {
                actionButton.setOnClickListener(listener);
            }
            break;
        }
    }

    @Override
    public boolean isCollapsible() {
        // Reflects the last measure pass, so it is false before the first measure.
        return hasLargeImage;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public void setIsFullBleed(boolean fullBleed) {
        this.fullBleed = fullBleed;
    }

    /**
     * Compares the image's aspect ratio with a fraction of the screen. The image fits when the two
     * differ by less than 0.4 in either direction. Density divides both dimensions, so it cancels
     * out of the ratio. Example: a 1080x1920 screen with fractions 1 and 0.5 gives 1080/960 =
     * 1.125; an image with ratio 1.5 differs by 0.375, so this returns true.
     */
    public static boolean fitsScreenAspect(FeedItem item, float widthFraction, float heightFraction) {
        Image image = item.getAvailableImage();
        if (image != null) {
            float density = FlipboardManager.getInstance().getResources().getDisplayMetrics().density;
            float screenWidth = DisplayUtil.getScreenWidth() * widthFraction / density;
            float screenHeight = DisplayUtil.getScreenHeight() * heightFraction / density;
            float screenRatio = screenWidth / screenHeight;

            boolean isLarge = Math.abs(image.aspectRatio() - screenRatio) < 0.4f;
            return isLarge;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int availableWidth = width - getPaddingLeft() - getPaddingRight();
        int availableHeight = height - getPaddingTop() - getPaddingBottom();

        // The action bar is measured first because its height feeds the fitted media height and
        // the gradient height.
        actionBar.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));

        measureChild(attributionWrapper, widthMeasureSpec, heightMeasureSpec);

        float containerRatio = width / (float) height;

        Image image = feedItem.getAvailableImage();
        if (image != null) {
            float aspectRatio = image.getOriginal_width() / (float) image.getOriginal_height();
            // Unlike fitsScreenAspect, only the signed difference is tested, so any image whose
            // ratio is below the container's plus 0.4 counts as large. Example: container
            // 1080/1920 = 0.5625; a 4:3 image (1.333) differs by 0.77 and is not large, while a
            // 9:16 image (0 difference) is.
            boolean isLarge = aspectRatio - containerRatio < 0.4f;
            hasLargeImage = fullBleed || isLarge;
        } else {
            hasLargeImage = false;
        }

        // A large image or an explicit inverted flag both switch the action bar and attribution to
        // light-on-dark styling.
        boolean shouldInvert = hasLargeImage || inverted;

        actionBar.setInverted(shouldInvert);
        attributionText.setLinkHighlight(shouldInvert);
        attributionText.setTextColor(shouldInvert ? Color.WHITE : ContextCompat.getColor(getContext(), R.color.text_black));

        if (hasLargeImage) {
            mediaView.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY));

            gradientView.setVisibility(VISIBLE);
            // The gradient is 1.5 times the action bar height; a 100 px bar gives a 150 px
            // gradient, laid over the bottom of the image.
            gradientView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (actionBar.getMeasuredHeight() * 1.5), MeasureSpec.EXACTLY));
        } else {
            // The image gets what is left after the action bar, the attribution and one itemSpace.
            // Example: 1800 - 120 - 80 - 16 = 1584 px at most.
            int mediaHeight = availableHeight - actionBar.getMeasuredHeight() - attributionWrapper.getMeasuredHeight() - itemSpace;
            mediaView.measure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(mediaHeight, MeasureSpec.AT_MOST));

            if (mediaView.getMeasuredHeight() == 0) {
                // if mediaView didn't measure itself just fill up the space
                mediaView.measure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(mediaHeight, MeasureSpec.EXACTLY));
            }
            gradientView.setVisibility(GONE);
        }

        if (topicTagView.getVisibility() == VISIBLE) {
           topicTagView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        }

        if (videoIndicator != null) {
            videoIndicator.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int availableHeight = b - t - getPaddingTop() - getPaddingBottom();
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();

        // Heights are measured from the view's top edge. The bar's bottom sits at the full height
        // minus both paddings.
        int actionTop = availableHeight - actionBar.getMeasuredHeight(); // action bar is stuck to the bottom of the view
        actionBar.layout(0, actionTop, actionBar.getMeasuredWidth(), actionTop + actionBar.getMeasuredHeight());

        // The attribution sits directly on top of the action bar, and its top edge bounds the
        // media area (availableMediaHeight).
        int topicTagBottom = actionTop - attributionWrapper.getMeasuredHeight();
        attributionWrapper.layout(0, topicTagBottom, attributionWrapper.getMeasuredWidth(), topicTagBottom + attributionWrapper.getMeasuredHeight());

        int availableMediaHeight = actionTop - attributionWrapper.getMeasuredHeight();
        if (!hasLargeImage) {
            paddingTop += fullBleed ? actionBarHeight : 0;
            // We want the image to be vertically centered between the bottom of the padding and the top of the actionbar and caption text
            int imageTop = Math.max(paddingTop + (availableMediaHeight - paddingTop - itemSpace) / 2 - mediaView.getMeasuredHeight() / 2, paddingTop);
            // Centers the image in the band from paddingTop to the attribution top minus
            // itemSpace, but never above paddingTop. Example: paddingTop 0, band end 1600,
            // itemSpace 16, image 900 tall gives 1584 / 2 - 450 = 342. An image taller than the
            // band is clamped to start at paddingTop.
            mediaView.layout(paddingLeft, imageTop, paddingLeft + mediaView.getMeasuredWidth(), imageTop + mediaView.getMeasuredHeight());

            if (topicTagView.getVisibility() != GONE) {
                // In fitted mode, the tag overlays the image's lower-left corner, with its bottom
                // itemSpace above the image's bottom.
                int bottom = imageTop + mediaView.getMeasuredHeight() - itemSpace;
                topicTagView.layout(horizontalPadding, bottom - topicTagView.getMeasuredHeight(),
                        horizontalPadding + topicTagView.getMeasuredWidth(), bottom);
            }
        } else {
            mediaView.layout(paddingLeft, paddingTop, paddingLeft + mediaView.getMeasuredWidth(), paddingTop + mediaView.getMeasuredHeight());

            if (topicTagView.getVisibility() != GONE) {
                // In large mode, the image fills the view, so the tag is placed itemSpace above
                // the attribution instead.
                int bottom = availableMediaHeight - itemSpace;
                topicTagView.layout(horizontalPadding, bottom - topicTagView.getMeasuredHeight(),
                        horizontalPadding + topicTagView.getMeasuredWidth(), bottom);
            }
        }
        if (gradientView.getVisibility() == VISIBLE) {
            // Relies on mediaView.layout having just run, so getBottom is current; the gradient
            // ends exactly at the image's bottom.
            gradientView.layout(0, mediaView.getBottom() - gradientView.getMeasuredHeight(), gradientView.getMeasuredWidth(), mediaView.getBottom());
        }
        if (videoIndicator != null) {
            // Centers the indicator on the image. Example: a 1080x900 image placed at top 342 with
            // a 96 px indicator gives left 492 and top 342 + 450 - 48 = 744. Left is measured from
            // x 0, not shifted by paddingLeft.
            int indicatorLeft = mediaView.getMeasuredWidth() / 2 - videoIndicator.getMeasuredWidth() / 2;
            int indicatorTop = mediaView.getTop() + mediaView.getMeasuredHeight() / 2 - videoIndicator.getMeasuredHeight() / 2;
            videoIndicator.layout(indicatorLeft, indicatorTop, indicatorLeft + videoIndicator.getMeasuredWidth(), indicatorTop + videoIndicator.getMeasuredHeight());
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks on the image or the video indicator are treated as clicks on this whole item
        // view.
        performClick();
    }

    @Override
    public boolean onLongClick(View view) {
        return performLongClick();
    }

    @Override
    public boolean setTopOffset(int topOffset) {
        return true;
    }

    @Override
    public View getView() { return this; }
}
