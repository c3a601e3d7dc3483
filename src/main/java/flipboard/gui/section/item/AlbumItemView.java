/*
 * Renders a feed item that holds several pictures as one album card, placing its photos in a page
 * template together with a header, attribution and action controls. bindItem stores the section
 * and item and chooses between gallery (storyboard) mode and normal mode, then hides or fills
 * controls for phone or tablet. The first onMeasure builds the Group: in gallery mode from each
 * child's frame, otherwise by scoring every built-in template and keeping the best. That pass also
 * creates one media view per grouped item. Each measure pass sizes the photos from the template
 * areas, and onLayout places the text and buttons and then positions the photos through
 * layoutAlbumImages; bindItem must run before the first measure because onMeasure reads feedItem.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.AttributionView;
import flipboard.gui.section.CarouselPage;
import flipboard.gui.section.Group;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.SectionTemplates;
import flipboard.model.Ad;
import flipboard.model.CustomizationsRenderHints;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.SectionPageTemplate;
import flipboard.resources.Resources2;
import flipboard.service.FLAdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.toolbox.Format;
import flipboard.toolbox.HttpUtil;
import flipboard.toolbox.Util;
import flipboard.util.ImageLoader;
import flipboard.util.SocialHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Acts as a CarouselPage so a carousel can switch its media views active, and as a FeedItemView so
 * callers can bind an item and attach action listeners.
 */
public class AlbumItemView extends ViewGroup implements CarouselPage, FeedItemView {
    Section section;
    private AttributionView attribution;
    private FLStaticTextView host;
    private TextView sectionButton;
    private View shareButton;
    private View flipItButton;
    private FLStaticTextView title;
    private ItemActionBar actionBar;
    private TopicTagView topicTag;
    private Group group;
    private ArrayList<FLMediaView> mediaViews;
    FeedItem feedItem;
    private View.OnClickListener clickListener;
    /**
     * Set by bindItem when the first child carries gallery customizations; it sends measure and
     * layout down the storyboard path.
     */
    private boolean hasGallery = false;
    /**
     * Stays 0 unless the gallery hints carry a description. It is subtracted from the photo height
     * and added back in the poor test.
     */
    private int galleryFooterHeight = 0;
    private View galleryFooter;

    /**
     * Field initializers run after the ViewGroup constructor, so getResources is already usable
     * here.
     */
    private final int itemSpace = getResources().getDimensionPixelSize(Resources2.Dimen.item_space);
    private final int photoMargin = getResources().getDimensionPixelSize(Resources2.Dimen.section_item_album_photo_margin);

    public AlbumItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);

        setPadding(0, 0, 0, 0);
        attribution = (AttributionView) findViewById(Resources2.Id.attribution);
        host = (FLStaticTextView) findViewById(Resources2.Id.host);
        sectionButton = (TextView) findViewById(Resources2.Id.section_button);
        shareButton = findViewById(Resources2.Id.share);
        flipItButton = findViewById(Resources2.Id.flip_it_button);
        title = (FLStaticTextView) findViewById(Resources2.Id.title);
        actionBar = (ItemActionBar) findViewById(Resources2.Id.album_item_action_bar);
        topicTag = (TopicTagView) findViewById(Resources2.Id.item_album_topic_tag);

        // Phones use the compact action bar in place of the header buttons, host and attribution.
        // Tablets do the reverse and wire the share button, which reads feedItem when clicked.
        if (!FlipboardManager.getInstance().isTablet()) {
            shareButton.setVisibility(View.GONE);
            flipItButton.setVisibility(View.GONE);
            sectionButton.setVisibility(View.GONE);
            host.setVisibility(View.GONE);
            attribution.setVisibility(View.GONE);
        } else {
            actionBar.setVisibility(View.GONE);
            shareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    SocialHelper.showShareSheet((FlipboardActivity) AlbumItemView.this.getContext(), AlbumItemView.this.feedItem, section, "layout", true, null);
                }
            });
        }
    }

    @Override
    public void bindItem(Section section, FeedItem feedItem) {
        // A null section or item leaves the view unbound, but onMeasure still dereferences
        // feedItem.
        if (section == null || feedItem == null) {
            return;
        }
        this.section = section;
        this.feedItem = feedItem;

        // Only the first child decides gallery mode, so an album whose later children have
        // customizations but whose first does not is laid out normally.
        if (feedItem.getItems().size() > 0 && feedItem.getItems().get(0).getGalleryCustomizations() != null) {
            title.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            flipItButton.setVisibility(View.GONE);
            sectionButton.setVisibility(View.GONE);
            host.setVisibility(View.GONE);
            actionBar.setVisibility(View.GONE);
            attribution.setVisibility(View.GONE);
            hasGallery = true;
            CustomizationsRenderHints hints = feedItem.getItems().get(0).getItemRenderHints();
            if (hints != null && hints.getGalleryDescription() != null) {
                // The footer is created only when a description is present. Without one,
                // galleryFooter stays null and the photos take the full height.
                galleryFooterHeight = getResources().getDimensionPixelSize(Resources2.Dimen.storyboard_album_footer_height);
                setGalleryFooter(hints);
            }
        } else {
            flipItButton.setTag(feedItem);
            attribution.bind(section, feedItem);
        }
        title.setText(feedItem.getTitle());
        setTag(feedItem);
        // Runs only when the primary item has no detail section link. Comments that already have
        // referrers keep them.
        if (feedItem.getPrimaryItem().getDetailSectionLink() == null) {
            // Attach the status being commented on to it's list of comments
            FeedItem status = feedItem.getPrimaryItem();
            if (status.isStatus()) {
                for(FeedItem comment: feedItem.getItems()) {
                    if (comment != null && comment.getReferredByItems() == null) {
                        comment.setReferredByItems(Collections.singletonList(status));
                    }
                }
            }
        }
        // Takes the larger of the declared total and the loaded children. For example, total 12
        // with 5 loaded shows a count of 12; a count of 0 hides the button.
        int pictureCount = Math.max(feedItem.getTotalCount(), feedItem.getItems().size());
        if (pictureCount > 0) {
            String format = getContext().getString(Resources2.StringRes.n_pictures_format);
            sectionButton.setText(Format.format(format, pictureCount));
        } else {
            sectionButton.setVisibility(View.GONE);
        }

        // The host name prefers the display name, then the host part of the source URL. If neither
        // exists, the host view's visibility is left as it was.
        if (FlipboardManager.getInstance().isTablet()) {
            FeedItem original = feedItem.getPrimaryItem().findOriginal();
            String hostName = null;
            if (original.getHostDisplayName() != null) {
                hostName = original.getHostDisplayName();
            } else if (original.getSourceURL() != null) {
                hostName = HttpUtil.getHost(original.getSourceURL());
            } else if (original.getSourceURL() != null) {
                hostName = HttpUtil.getHost(original.getSourceURL());
            }
            if (hostName != null) {
                host.setVisibility(View.VISIBLE);
                host.setText(hostName);
            }
        } else {
            actionBar.bind(section, feedItem);
        }

        FeedSectionLink item = feedItem.getTopicSectionLink();
        // The topic tag is shown only for a link with a non-empty title.
        if (item != null && !TextUtils.isEmpty(item.title)) {
            topicTag.bind(section, feedItem, item);
            topicTag.setVisibility(VISIBLE);
        } else {
            topicTag.setVisibility(GONE);
        }
        topicTag.setSelected(true);
    }

    /**
     * Fills the storyboard footer from the render hints. The footer is inflated and added once and
     * then reused on later binds.
     */
    private void setGalleryFooter(CustomizationsRenderHints hints) {
        if (galleryFooter == null) {
            galleryFooter = LayoutInflater.from(getContext()).inflate(Resources2.Layout2.storyboard_album_footer, this, false);
            // In Android, setting any click listener, even null, marks the view clickable, so taps
            // on the footer are consumed instead of reaching the card.
            galleryFooter.setOnClickListener(null);
            addView(galleryFooter);
        }
        FLTextView title = (FLTextView) galleryFooter.findViewById(Resources2.Id.storyboard_album_title);
        FLTextView subtitle = (FLTextView) galleryFooter.findViewById(Resources2.Id.storyboard_album_subtitle);
        Button button = (Button) galleryFooter.findViewById(Resources2.Id.storyboard_album_button);
        String desc = hints.getGalleryDescription();
        // Empty description or title hides the matching text view rather than showing blank space.
        if (TextUtils.isEmpty(desc)) {
            subtitle.setVisibility(View.GONE);
        } else {
            subtitle.setText(desc);
        }
        String tit = hints.getGalleryTitle();
        if (TextUtils.isEmpty(tit)) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(tit);
        }
        String buttonTitle = hints.getGalleryClickOutButtonText();
        final String clickOutUrl = hints.getGalleryClickOutButtonURL();
        // The button is hidden when its URL is empty and either its text is empty or the item is
        // not an ad.
        if (TextUtils.isEmpty(clickOutUrl) && (TextUtils.isEmpty(buttonTitle) || feedItem.getFlintAd() == null)) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(buttonTitle);
            // Ads go through the ad manager and log the click. Other items try the in-app URL
            // handler first and fall back to an ACTION_VIEW intent when it declines.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Ad ad = feedItem.getFlintAd();
                    if (ad != null) {
                        FLAdManager.handleAdClick((FlipboardActivity) getContext(), section, ad, clickOutUrl);
                        FLAdManager.logAdClick(ad.click_value, ad.click_tracking_urls, ad, false);
                    } else if (!FlipboardUrlHandler.handleUrl(getContext(), Uri.parse(clickOutUrl), "advertisement", null)) {
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(clickOutUrl)));
                    }
                }
            });
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        // Kept so the media views created later in the first onMeasure get the same listener.
        super.setOnClickListener(onClickListener);
        this.clickListener = onClickListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The card always takes the full size offered by its parent. Children get AT_MOST specs
        // bounded by that size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        setMeasuredDimension(width, height);
        if (FlipboardManager.getInstance().isTablet()) {
            shareButton.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            flipItButton.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            sectionButton.measure(childWidthMeasureSpec, childWidthMeasureSpec);
        }
        // The topic tag gets an unbounded height so it can report its natural height.
        int flipItButtonHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED);
        topicTag.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), flipItButtonHeightMeasureSpec);
        // The space left for the title after four item gaps and the three buttons. For example,
        // width 1000, itemSpace 10 and buttons 40, 40 and 120 give 1000 - 40 - 200 = 760. On
        // phones the buttons are not measured here.
        int titleWidth = width - itemSpace - shareButton.getMeasuredHeight()
                             - itemSpace - flipItButton.getMeasuredWidth()
                             - itemSpace - sectionButton.getMeasuredWidth()
                             - itemSpace;
        int titleLength = 0;
        if (feedItem.getTitle() != null) {
            titleLength = feedItem.getTitle().length();
        }
        if (!FlipboardManager.getInstance().isTablet()) {
            // A title of 80 characters or more uses the smaller phone text size.
            if (titleLength >= 80) {
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(Resources2.Dimen.section_post_title_small_phone));
            } else {
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(Resources2.Dimen.section_post_title_normal_phone));
            }
        }
        title.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST), childHeightMeasureSpec);
        if (FlipboardManager.getInstance().isTablet()) {
            host.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST), childHeightMeasureSpec);
        }

        int headerHeight = title.getMeasuredHeight() + host.getMeasuredHeight();
        int buttonHeight = Util.max(shareButton.getMeasuredHeight(), flipItButton.getMeasuredHeight(), sectionButton.getMeasuredHeight());

        // Reduces height to the photo area. Gallery mode subtracts the footer. Tablets subtract
        // the taller of header and buttons, the attribution and two gaps. Phones subtract title
        // plus host, the action bar and one gap.
        if (hasGallery) {
            if (galleryFooter != null) {
                height -= galleryFooterHeight;
            }
        } else if (FlipboardManager.getInstance().isTablet()) {
            int attributionWidth = width - (itemSpace * 2);
            int attrWidthMeasureSpec = MeasureSpec.makeMeasureSpec(attributionWidth, MeasureSpec.EXACTLY);
            attribution.measure(attrWidthMeasureSpec, childHeightMeasureSpec);
            height = height - Math.max(headerHeight, buttonHeight) - attribution.getMeasuredHeight() - itemSpace * 2;
        } else {
            actionBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                              MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            height = height - headerHeight - actionBar.getMeasuredHeight() - itemSpace;
        }

        // Marks a tall photo area. In gallery mode the footer height is added back, so width 600
        // with photo height 550 and footer 100 compares 600 < 650 and is poor.
        boolean poor = width < height + galleryFooterHeight;

        // The Group and media views are built once. Later binds and measures reuse them.
        if (group == null) {
            // first layout pass, create the Group and tablet views
            if (hasGallery) {
                // init with calculated layout for storyboard album
                List<SectionPageTemplate.Area> areas = new ArrayList<>();
                // Only children whose first customization has a four-value frame become areas.
                // framedItems stays index-aligned with areas.
                List<FeedItem> framedItems = new ArrayList<>();
                for (int i = 0; i < feedItem.getItems().size(); i++) {
                    FeedItem item = feedItem.getItems().get(i);
                    if (item.getGalleryCustomizations() != null && !item.getGalleryCustomizations().isEmpty()) {
                        List<Float> frame = item.getGalleryCustomizations().get(0).getFrame();
                        if (frame != null && frame.size() == 4) {
                            areas.add(new SectionPageTemplate.Area(frame.get(0), frame.get(1), frame.get(2), frame.get(3), true, false, false));
                            framedItems.add(item);
                        }
                    }
                }
                // The custom template spans exactly the photo area computed above.
                SectionPageTemplate t = new SectionPageTemplate("StoryBoard", "Custom StoryBoard Layout", Collections.singletonList("Custom"), 0, 0, width, height, 0.0f, areas, null, true, true, false);
                group = new Group(section, t, framedItems, null, poor, width, height, true);
            } else {
                // choose a builtin layout
                int best = Integer.MIN_VALUE;
                for (SectionPageTemplate t : SectionTemplates.templates) {
                    if (t.getAreas().size() <= 1 && feedItem.getItems().size() > 1) {
                        continue;
                    }
                    Group g = new Group(section, t, feedItem.getItems(), null, poor, width, height, false);
                    if (g.getScore() > best) {
                        group = g;
                        best = g.getScore();
                    }
                }
            }
            // One media view per grouped item, in group order. The group may hold fewer items than
            // the feed item does.
            mediaViews = new ArrayList<FLMediaView>(group.getItems().size());
            for (int i = 0, size = group.getItems().size(); i < size; i++) {
                FLMediaView v = (FLMediaView)inflate(getContext(), Resources2.Layout2.item_album_image_tablet, null);
                mediaViews.add(v);
                // The listener is attached only if it was set before this first measure.
                if (clickListener != null) {
                    v.setTag(group.getItems().get(i));
                    v.setOnClickListener(clickListener);
                }
                FeedItem feedItem = group.getItems().get(i);
                ImageLoader.with(getContext()).load(feedItem.getAvailableImage()).into(v);
                v.setTag(feedItem);
                addView(v);
            }
            bringChildToFront(topicTag);   // pretty effective way to accomplish z-ordering
        }

        // Sizes each photo from its area's fractions; fullWidth and fullHeight are the area's left
        // and top offsets in pixels. With width 1000, an area at x 0.5 and width 0.5 ends at 1 and
        // takes the remaining 500. An area at x 0.5 and width 0.25 gets min(500, 250) = 250 minus
        // photoMargin.
        for (int i = 0, size = mediaViews.size(); i < size; i++) {
            View child = mediaViews.get(i);
            SectionPageTemplate.Area area = group.getTemplate().getAreas(poor).get(i);
            int fullWidth = (int) (width * area.getX(poor));
            int fullHeight = (int) (height * area.getY(poor));
            int w, h;
            // Areas that reach the right or bottom edge exactly take the remainder, so rounding
            // leaves no gap at the edges.
            boolean lastRow = Float.compare(area.getY(poor) + area.getHeight(poor), 1) == 0;
            boolean lastCol = Float.compare(area.getX(poor) + area.getWidth(poor), 1) == 0;
            if (lastCol) {
                w = width - fullWidth;
            } else {
                w = Math.min(width - fullWidth, (int)(width * area.getWidth(poor)));
                if (area.getX(poor) > 0) {
                    w -= photoMargin;
                }
            }
            if (lastRow) {
                h = height - fullHeight;
            } else {
                h = Math.min(height - fullHeight, (int)(height * area.getHeight(poor)));
                if (area.getY(poor) > 0) {
                    h -= photoMargin;
                }
            }
            int wms = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            int hms = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
            child.measure(wms, hms);
        }
        // The footer gets the full width and the fixed footer height.
        if (galleryFooter != null) {
            galleryFooter.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(galleryFooterHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed inside an itemSpace margin from the top left.
        int w = r - l;
        int h = b - t;
        int x = itemSpace; // list style left margin
        int y = itemSpace; // list style top margin
        if (FlipboardManager.getInstance().isTablet()) {
            // Tablets stack the title and host from the top, using each measured height even when
            // the view is empty.
            y += title.getMeasuredHeight();
            title.layout(x, y - title.getMeasuredHeight(), x + title.getMeasuredWidth(), y);

            y += host.getMeasuredHeight();
            if (host.getVisibility() != GONE) {
                host.layout(x, y - host.getMeasuredHeight(), x + host.getMeasuredWidth(), y);
            }

            int localX = w - itemSpace;
            int yMargin = itemSpace;
            // maxButtonHeight includes the top margin. With a margin of 10 and a tallest button of
            // 40 it is 50, and cy = 25 + 10 = 35, so a 40-pixel button spans 15 to 55.
            int maxButtonHeight = yMargin + Util.max(shareButton.getMeasuredHeight(), flipItButton.getMeasuredHeight(), sectionButton.getMeasuredHeight());
            // Buttons are placed right to left: share at the right edge, then flip-it, then the
            // section count, each separated by itemSpace.
            for (View v : Arrays.asList(shareButton, flipItButton, sectionButton)) {
                int left = localX - v.getMeasuredWidth();
                int cy = maxButtonHeight / 2 + yMargin;
                v.layout(left, cy - v.getMeasuredHeight() / 2, localX, cy + v.getMeasuredHeight() / 2);
                localX = left - itemSpace;
            }

            // account for the fact that the buttons are vertically centered
            y = Math.max(maxButtonHeight, y);
            // The attribution is measured at width minus two gaps and starts at the left margin.
            attribution.layout(x, y, x + attribution.getMeasuredWidth(), y + attribution.getMeasuredHeight());
            y += attribution.getMeasuredHeight() + itemSpace;

            // finally, the photos
            layoutAlbumImages(y, w, h - y);
        } else if (hasGallery) {
            // Gallery mode on phones: photos fill the space above the footer, and the footer is
            // pinned to the bottom.
            if (galleryFooter != null) {
                int top = h - galleryFooter.getMeasuredHeight();
                layoutAlbumImages(0, w, top);
                galleryFooter.layout(0, top, galleryFooter.getMeasuredWidth(), galleryFooter.getMeasuredHeight() + top);
            } else {
                layoutAlbumImages(0, w, h);
            }
        } else {
            // Phones build upward from the bottom: action bar, then attribution, then title. The
            // photos fill the area above the title less one gap.
            int top = h - actionBar.getMeasuredHeight();
            actionBar.layout(0, top, actionBar.getMeasuredWidth(), top + actionBar.getMeasuredHeight());
            int bottom = top;
            top -= attribution.getMeasuredHeight();
            attribution.layout(0, top, w, bottom);
            bottom = top;
            top -= title.getMeasuredHeight();
            title.layout(x, top, x + title.getMeasuredWidth(), bottom);
            bottom = top - itemSpace;
            layoutAlbumImages(0, w, bottom);
            // The topic tag sits two gaps above the title. It overlaps the photos and stays
            // visible because it was brought to the front.
            bottom = top -= itemSpace * 2;
            top = top - topicTag.getMeasuredHeight();
            topicTag.layout(x, top, x + topicTag.getMeasuredWidth(), bottom);
        }
    }

    /**
     * Positions each media view at its area's fraction of w by h, shifted down by offset. poor is
     * recomputed from these bounds to pick the same area set used in measuring. A nonzero x or y
     * adds photoMargin, matching the width and height reduction in onMeasure; for example, x 0.5
     * with w 1000 places the photo at 500 + photoMargin.
     */
    private void layoutAlbumImages(int offset, int w, int h) {
        boolean poor = w < h + galleryFooterHeight;
        for (int i = 0, size = mediaViews.size(); i < size; i++) {
            View child = mediaViews.get(i);
            SectionPageTemplate.Area area = group.getTemplate().getAreas(poor).get(i);
            int x = (int)(area.getX(poor) * w);
            if (area.getX(poor) > 0) {
                x += photoMargin;
            }
            int y = (int)(area.getY(poor) * h);
            if (area.getY(poor) > 0) {
                y += photoMargin;
            }
            child.layout(x, y + offset, x + child.getMeasuredWidth(), y + offset + child.getMeasuredHeight());
        }
    }


    @Override
    public flipboard.model.FeedItem getItem() {
        return feedItem;
    }

    /**
     * Only action 0 maps to a view. Tablets return the flip-it button, phones ask the action bar,
     * and any other action yields null.
     */
    public View getActionView(int action) {
        switch (action) {
            case 0:
                if (FlipboardManager.getInstance().isTablet()) {
                    return flipItButton;
                } else {
                    return actionBar.getActionView(action);
                }
            default:
                return null;
        }
    }

    @Override
    public boolean setTopOffset(int topOffset) {
        return true;
    }

    @Override
    public boolean isCollapsible() {
        return true;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setActionClickListener(int action, OnClickListener onClickListener) {
        // Actions without a view are ignored.
        View view = getActionView(action);
        if (view != null) {
            view.setOnClickListener(onClickListener);
        }
    }

    @Override
    public void setCarouselPageActive(boolean active) {
        // mediaViews is created in the first onMeasure, so this relies on the view having been
        // measured.
        for (FLMediaView mediaView : mediaViews) {
            mediaView.setActive(active);
        }
    }
}
