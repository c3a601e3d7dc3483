/*
 * Shows a one-line attribution row: a title with an optional quality bolt, or a topic tag,
 * followed by an overflow menu icon. init inflates the row and reads the timestamp attribute. bind
 * then chooses in order between an item price, the author text and the topic tag, and sets up the
 * overflow icon. setInverted recolours the title, tag, icon and background, and hasVisibleContent
 * reports whether any part ended up shown.
 */
package flipboard.gui.section;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.resources.Resources2;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Util;
import flipboard.util.ShareHelper;

/**
 * A small, single-line presentation of an attribution view.
 */
public class AttributionSmall extends LinearLayout implements AttributionView {

    private FLTextView titleView;
    private TopicTagView topicTagView;
    private FLChameleonImageView overflowIcon;

    // the attribution mode, full author or only Topic
    String attributionMode = "author";
    private boolean touchFeedbackDisabled;
    private boolean inverted;
    private boolean showTimeStamp = false;

    public AttributionSmall(Context context) {
        super(context);
        init(context, null, 0);
    }

    public AttributionSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public AttributionSmall(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Padding is 2dp above and below and item_space at the start, with none at the end.
        final int verticalMargin = DisplayUtil.dpToPx(getContext(), 2.0f);
        final int spacing = getResources().getDimensionPixelSize(Resources2.Dimen.item_space);
        setPaddingRelative(spacing, verticalMargin, 0, verticalMargin);

        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(Resources2.Layout2.attribution_item_small, this);

        titleView = (FLTextView) findViewById(Resources2.Id.attribution_title);
        topicTagView = (TopicTagView) findViewById(Resources2.Id.attribution_topic_tag);
        overflowIcon = (FLChameleonImageView) findViewById(Resources2.Id.item_action_bar_overflow);

        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, Resources2.Styleable.AttributionSmall);

        showTimeStamp = a.getBoolean(Resources2.Styleable.AttributionSmall_showTimeStamp, showTimeStamp);
        a.recycle();
    }

    /**
     * Public interface to bind a feed item with the view.
     * @param section
     * @param feedItem
     */
    @Override
    public void bind(final Section section, final FeedItem feedItem) {
        setTag(feedItem);
        String itemPrice = feedItem.getItemPrice();
        // A price takes precedence over both the author text and the topic tag.
        if (!TextUtils.isEmpty(itemPrice)) {
            titleView.setVisibility(VISIBLE);
            titleView.setText(itemPrice);
            topicTagView.setVisibility(GONE);
        } else if (attributionMode.equals("author")) {
            CharSequence authorText = SectionCoverUtils.buildAttributionText(getContext(), section, feedItem, 0, showTimeStamp, false, false);
            if (!Util.isEmpty(authorText)) {
                titleView.setVisibility(VISIBLE);
                titleView.setText(authorText);
            } else {
                // INVISIBLE keeps the title's space in the row, unlike GONE.
                titleView.setVisibility(INVISIBLE);
            }
            topicTagView.setVisibility(GONE);
        } else {
            titleView.setVisibility(INVISIBLE);
            FeedSectionLink tag = feedItem.getTopicSectionLink();
            if (tag == null || TextUtils.isEmpty(tag.title)) {
                topicTagView.setVisibility(GONE);
            } else {
                topicTagView.setVisibility(VISIBLE);
                topicTagView.bind(section, feedItem, tag);
            }
        }
        // The overflow menu needs an id, a shareable link and bug reporting enabled. Otherwise the
        // icon is hidden and its listener cleared, so a reused view keeps nothing from an earlier bind.
        if (feedItem.getId() != null && feedItem.getCanShareLink() && FlipboardManager.getInstance().getReportBugEnabled()) {
            overflowIcon.setVisibility(VISIBLE);
            updateOverflowTint(inverted);
            overflowIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionMenus.showOverflowMenu((FlipboardActivity) getContext(), v, feedItem, section, null, null, 0, true);
                }
            });
        } else {
            overflowIcon.setVisibility(GONE);
            overflowIcon.setOnClickListener(null);
        }

        // Only "high" quality gets the bolt. Otherwise null clears any bolt left from an earlier
        // bind on a reused view.
        Drawable topic = null;
        if ("high".equals(feedItem.getContentQuality())) {
            topic = ContextCompat.getDrawable(getContext(), Resources2.DrawableRes.ic_redbolt);
        }
        titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(topic, null, null, null);
    }

    public boolean hasVisibleContent() {
        // An INVISIBLE title counts as no content.
        return titleView.getVisibility() == VISIBLE || topicTagView.getVisibility() == VISIBLE || overflowIcon.getVisibility() == VISIBLE;
    }

    @Override
    public void setInverted(boolean newInverted) {
        // Unlike the attribution card, this view recolours on every call, even when the value is
        // unchanged.
        inverted = newInverted;
        topicTagView.setInverted(newInverted);
        updateOverflowTint(newInverted);
        int color = ContextCompat.getColor(getContext(), newInverted ? Resources2.ColorRes.white : Resources2.ColorRes.gray);
        titleView.setTextColor(color);
        // A disabled flag only skips setting the background on later calls. It does not remove a
        // background that was already set.
        if (!touchFeedbackDisabled) {
            setBackgroundResource(newInverted ? Resources2.DrawableRes.rich_item_white_selector: Resources2.DrawableRes.rich_item_grey_selector);
        }
    }

    private void updateOverflowTint(boolean newInverted) {
        ShareHelper.setChameleonToggle(overflowIcon, newInverted, false);
    }

    public void setTouchFeedbackDisabled(boolean disabled) {
        touchFeedbackDisabled = disabled;
    }

    public View getSeparator(int column) {
        // This view has no separator, whatever the column.
        return null;
    }
}
