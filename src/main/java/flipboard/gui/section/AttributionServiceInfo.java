/*
 * Builds a social attribution card from top to bottom: reason line, then an avatar or a row of
 * referrer avatars, author title with service icon, subtitle, body text, a repost row and a row of
 * action buttons. bind fills these views from the FeedItem and its primary item, sets their
 * visibility and adds new buttons as children each time, then calls refreshButtons. onMeasure adds
 * up the heights of the visible rows, and onLayout places them in the same order using the sizes
 * onMeasure stored, so both depend on the visibilities bind chose. Shared state such as item,
 * section, icon, titleText, mediaView, extraViews and inverted comes from the superclass. A click
 * on the card opens the comments unless it is in detail mode.
 */
package flipboard.gui.section;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.resources.Resources2;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;
import flipboard.util.LinkTextUtils;
import flipboard.util.SocialHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Attribution view that displays a user's avatar, name and service icon. Has actions
 * for share, like, comment (if enabled for the service)
 */
@Deprecated
public class AttributionServiceInfo extends SectionItemView {
    /**
     * In detail mode, card clicks do nothing, the comment button and repost row are skipped, the
     * card binds even without a service item, and the body is linkified with effectively unlimited
     * lines.
     */
    boolean detailMode;
    private FLTextView subtitleView;
    private FLTextView bodyView;
    private FLTextView reasonView;
    private AuthorAvatarsView referredByView;
    /**
     * Set only when the primary item reposts another item, outside detail mode, and the item is
     * not from flipboard. A non-null value hides the body text.
     */
    private FeedItem originalItem;
    private ImageView retweetIcon;
    private FLStaticTextView retweetAuthorView;
    /**
     * The repost icon and author name, which onLayout places together as one row.
     */
    private List<View> retweetViews;
    /**
     * refreshButtons sets this to true for flipboard items. bind calls refreshButtons before
     * reading it, so it takes effect on the same bind.
     */
    private boolean hideActions;

    public AttributionServiceInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout editor does not supply an activity, so the field is null there. Elsewhere the
        // cast requires the view to be hosted by a FlipboardActivity.
        activity = isInEditMode() ? null : (FlipboardActivity) context;
        extraViews = new ArrayList<>();

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (detailMode) {
                    return;
                }
                SocialHelper.openComments(item, section, activity, "layout_button", false);
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // bind, onMeasure and onLayout use these views without null checks, so the inflated layout
        // must contain every one of these ids.
        icon = (ImageView) findViewById(Resources2.Id.attribution_avatar);
        titleText = (FLTextView) findViewById(Resources2.Id.attribution_title);
        mediaView = (FLMediaView) findViewById(Resources2.Id.attribution_service_icon);
        subtitleView = (FLTextView) findViewById(Resources2.Id.attribution_subtitle);
        bodyView = (FLTextView) findViewById(Resources2.Id.attribution_status_body);
        retweetIcon = (ImageView) findViewById(Resources2.Id.retweet_icon);
        retweetAuthorView = (FLStaticTextView) findViewById(Resources2.Id.attribution_retweet_author);
        reasonView = (FLTextView) findViewById(Resources2.Id.attribution_reason);
    }

    @Override
    public void bind(final Section section, final FeedItem feedItem) {
        this.feedItem = feedItem;
        this.section = section;
        setTag(feedItem);
        // item is the primary item. Later code compares feedItem == item to tell whether the
        // wrapper is its own primary item.
        item = feedItem.getPrimaryItem();
        // A rebind drops the previous item's buttons, avatar row and repost row.
        for (View button : extraViews) {
            removeView(button);
        }
        extraViews.clear();
        removeView(referredByView);
        referredByView = null;
        this.originalItem = null;
        // The repost row starts hidden and is shown again further down only for a repost that has
        // an author name.
        retweetIcon.setVisibility(GONE);
        retweetAuthorView.setVisibility(GONE);

        CharSequence reason = SectionCoverUtils.buildReasonText(feedItem, section, "sectionLink", inverted);

        // An empty or null reason hides the reason line, and onMeasure and onLayout then give it
        // no space.
        if (TextUtils.isEmpty(reason)) {
            reasonView.setVisibility(GONE);
        } else {
            reasonView.setVisibility(VISIBLE);
            reasonView.setText(reason);
        }

        // Without a service item outside detail mode, only the reason line and avatar visibility
        // change, and the rest of the views are left as they were.
        if (!feedItem.hasServiceItem() && !detailMode) {
            icon.setVisibility(GONE);
            return;
        }
        FeedItem originalItem = item.findOriginal();

        FlipboardManager fm = FlipboardManager.getInstance();
        ConfigService partner = fm.findService(item.socialServiceName());

        // More than one qualifying referrer replaces the single avatar and title with a row of
        // avatars. A new view replaces the previous one on every bind.
        if (hasMultipleStatusAuthors(feedItem)) {
            referredByView = new AuthorAvatarsView(getContext());
            referredByView.setItems(feedItem.getReferredByItems());
            addView(referredByView);
            icon.setVisibility(GONE);
        } else {

            titleText.setVisibility(VISIBLE);

            FeedSectionLink authorSectionLink = feedItem.getAuthorSectionLink();
            // getService can be null, so it is checked before the comparison.
            final boolean isFlipboardItem = item.getService() != null && item.getService().equals("flipboard");

            // When the wrapper is its own primary item and has an author link, the title and
            // avatar come from that link, and the service icon is hidden.
            if (feedItem == item && authorSectionLink != null) {
                titleText.setText(authorSectionLink.title);
                if (authorSectionLink.image != null) {
                    icon.setVisibility(VISIBLE);
                    ImageLoader.with(activity).newRequest()
                            .load(authorSectionLink.image)
                            .into(icon);
                } else {
                    icon.setVisibility(GONE);
                }
                mediaView.setVisibility(GONE);
            } else {
                // A repost shows the original author's name next to a repost icon. An empty name
                // hides both, but originalItem is still kept, so the body stays hidden.
                if (!detailMode && originalItem != item && !isFlipboardItem) {
                    this.originalItem = originalItem;
                    String retweetAuthorDisplayName = this.originalItem.getAuthorDisplayName();
                    if (!TextUtils.isEmpty(retweetAuthorDisplayName)) {
                        retweetAuthorView.setVisibility(VISIBLE);
                        retweetIcon.setVisibility(VISIBLE);
                        retweetAuthorView.setText(retweetAuthorDisplayName);
                    } else {
                        retweetAuthorView.setVisibility(GONE);
                        retweetIcon.setVisibility(GONE);
                    }
                    retweetViews = Arrays.asList(retweetIcon, retweetAuthorView);
                    partner = fm.findService(item.socialServiceName());
                }

                // A missing author image, or one with no URL, falls back to the default avatar.
                // The default is also the placeholder while a remote image loads.
                if (item.getAuthorImage() != null && item.getAuthorImage().getImage() != null) {
                    ImageLoader.with(activity).newRequest()
                            .load(item.getAuthorImage().getImage())
                            .placeholder(Resources2.DrawableRes.avatar_default)
                            .into(icon);
                } else {
                    icon.setImageResource(Resources2.DrawableRes.avatar_default);
                }

                titleText.setText(item.getAuthorDisplayName());


                // The service icon is shown only for a non-null service that is neither
                // "googlereader" nor "flipboard" and whose config has a 32px icon URL.
                if (item.getService() != null && !item.getService().equals("googlereader") && !isFlipboardItem && partner != null && partner.icon32URL != null) {
                    ImageLoader.with(getContext()).load(partner.icon32URL).into(mediaView);
                    mediaView.setVisibility(View.VISIBLE);
                } else {
                    mediaView.setVisibility(View.GONE);
                }
            }

            final FeedSectionLink authorLink = item.getAuthorSectionLink();
            // The avatar opens the author's section only when the link has a remote id.
            if (authorLink != null && authorLink.remoteid != null) {
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SectionLauncher.forSectionLink(authorLink)
                                .openSection(AttributionServiceInfo.this.getContext(), "layout");
                    }
                });
            }

            // Action buttons are inflated and added on each bind, in place of the previous ones.
            // Each is also recorded in extraViews so measure, layout and refreshButtons treat them
            // as one row.
            if (item.getCanLike()) {
                likeButton = (AttributionButtonWithText) View.inflate(activity, Resources2.Layout2.attribution_button_with_text, null);
                likeButton.setId(Resources2.Id.attribution_like_button);
                addView(likeButton);
                extraViews.add(likeButton);
                likeButton.setTag(item);
                likeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // click the Like button
                        SocialHelper.toggleLike(AttributionServiceInfo.this.feedItem, activity, section, "layout");
                        refreshButtons();
                    }
                });
            }

            // Comment is left out in detail mode, and the card click does nothing there either.
            if (item.getCanReply() && !detailMode) {
                commentButton = (AttributionButtonWithText) View.inflate(activity, Resources2.Layout2.attribution_button_with_text, null);
                commentButton.setId(Resources2.Id.attribution_comment_button);
                addView(commentButton);
                extraViews.add(commentButton);
                commentButton.setTag(feedItem);
                commentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // click the Comment button
                        SocialHelper.openComments(item, section, activity, "layout_button", true);
                    }
                });
            }

            // canShare depends on the partner config, which can be null when no service matches
            // the item's social service name.
            if (item.canShare(partner)) {
                shareButton = (AttributionButtonWithText) View.inflate(activity, Resources2.Layout2.attribution_button_with_text, null);
                shareButton.setId(Resources2.Id.attribution_share_button);
                addView(shareButton);
                extraViews.add(shareButton);
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // click the Share/Flip button
                        SocialHelper.shareItemIfLoggedIn(activity, section, feedItem, detailMode ? "social_card" : "layout");
                    }
                });
            }


            // Commentary is bound only when the item can be liked or replied to.
            if (item.getCanReply() || item.getCanLike()) {
                bindCommentary(item.getCommentary());
            }

            String text = item.getPlainText();
            // The body is hidden for reposts, when the feed asks to hide the caption, or when the
            // plain text is null or empty.
            if (feedItem.getHideCaptionInAttribution() || this.originalItem != null || text == null || text.length() <= 0) {
                bodyView.setVisibility(GONE);
            } else {
                if (detailMode) {
                    // 100000 lines effectively lifts the line limit, so the full linkified text
                    // shows in detail mode.
                    bodyView.setMaxLines(100000);
                    bodyView.setText(LinkTextUtils.linkifyTextWithTheme(text, item.getSectionLinks(), section, feedItem.getFlintAd(), "sectionLink", inverted, null));
                } else {
                    bodyView.setText(text);
                }
                bodyView.setVisibility(VISIBLE);
            }


            CharSequence caption =
                    SectionCoverUtils.buildMagazineAttribution(item, section, "sectionLink",
                            ContextCompat.getColor(getContext(), Resources2.ColorRes.link_blue), inverted, detailMode);
            if (TextUtils.isEmpty(caption)) {
                subtitleView.setVisibility(GONE);
            } else {
                subtitleView.setVisibility(VISIBLE);
                subtitleView.setText(caption);
            }

            bound = false;
            refreshButtons();

            // For a header-only section outside detail mode on a flipboard item, the avatar is
            // dropped, and the title is dropped too when there is no body text.
            if (section.isHeaderOnly() && !detailMode && hideActions) {
                icon.setVisibility(GONE);

                if (bodyView.getVisibility() == GONE) {
                    titleText.setVisibility(GONE);
                }
            } else if (subtitleView.getText().toString().startsWith(titleText.getText().toString())) {
                titleText.setVisibility(GONE);
            }
            if (feedItem.getHideAvatar()) {
                // This runs last, so a feed's hide-avatar flag wins over every earlier choice.
                icon.setVisibility(GONE);
            }
        }
    }

    /**
     * Counts referrers that are status items with an author link and an avatar with a valid URL,
     * and returns as soon as a second one is found. For example, qualifying, failing, qualifying
     * returns true at the third entry. Fewer than two, or no referrers, gives false.
     */
    private static boolean hasMultipleStatusAuthors(FeedItem item) {
        if (item.hasReferredByItems()) {
            int i, size, count = 0;
            for (i = 0, size = item.getReferredByItems().size(); i < size; i++) {
                FeedItem referredByItem = item.getReferredByItems().get(i);
                if (referredByItem.isStatus() && referredByItem.getAuthorSectionLink() != null && referredByItem.getAuthorImage() != null &&
                        referredByItem.getAuthorImage().hasValidUrl()) {
                    count++;
                }
                if (count > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setInverted(boolean newInverted) {
        // The recolouring runs only when the value changes, but the background selector is set on
        // every call, so even a first call that keeps the default sets a background.
        if (newInverted != inverted) {
            inverted = newInverted;
            refreshButtons();
            bodyView.setLinkHighlight(newInverted);
            subtitleView.setLinkHighlight(newInverted);
            reasonView.setLinkHighlight(newInverted);
            if (referredByView != null) {
                referredByView.setInverted(newInverted);
            }
        }
        setBackgroundResource(inverted ? Resources2.DrawableRes.rich_item_white_selector : Resources2.DrawableRes.rich_item_grey_selector);
    }

    @Override
    protected void refreshButtons() {
        super.refreshButtons();

        // Before the first bind, item is null and only the superclass refresh runs.
        if (item == null) {
            return;
        }
        // Flipboard items hide every action button. This also sets the flag that bind checks for
        // header-only sections.
        if (item.isFlipboardItem()) {
            for (View button : extraViews) {
                button.setVisibility(GONE);
            }

            hideActions = true;
        }
        int textColorRes = inverted ? Resources2.ColorRes.text_white : Resources2.ColorRes.text_black;
        bodyView.setTextColor(ContextCompat.getColor(getContext(), textColorRes));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (icon.getVisibility() != GONE) {
            measureView(icon);
        }
        if (mediaView.getVisibility() != View.GONE) {
            measureView(mediaView);
        }

        // The text column width is the full width minus the avatar, the service icon, two
        // service-icon margins and four item spaces. With width 400, avatar 40, icon 16, margin 8
        // and space 10: 400-40-16-16-40 = 288.
        int availWidth = width - icon.getMeasuredWidth() - mediaView.getMeasuredWidth()
                - serviceIconMarginRight * 2 - itemSpace * 4;
        int subtitlesHeight = 0;
        if (referredByView != null && referredByView.getVisibility() != View.GONE) {
            referredByView.measure(MeasureSpec.makeMeasureSpec(availWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            subtitlesHeight += referredByView.getMeasuredHeight();
        }
        if (titleText.getVisibility() != GONE) {
            titleText.measure(MeasureSpec.makeMeasureSpec(availWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            subtitlesHeight += titleText.getMeasuredHeight();
        }

        if (subtitleView.getVisibility() != GONE) {
            subtitleView.measure(MeasureSpec.makeMeasureSpec(availWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            subtitlesHeight += subtitleView.getMeasuredHeight();
        }
        if (bodyView.getVisibility() != GONE) {
            // With both title and subtitle shown, the body sits below the avatar across the full
            // width and gets an extra gap. Otherwise it sits beside the avatar, so the avatar and
            // two more spaces are subtracted.
            availWidth = width - itemSpace * 2;
            if (titleText.getVisibility() != GONE && subtitleView.getVisibility() != GONE) {
                subtitlesHeight += serviceIconMarginRight;
            } else {
                availWidth -= icon.getMeasuredWidth() + itemSpace * 2; // width with avatar
            }
            bodyView.measure(MeasureSpec.makeMeasureSpec(availWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            subtitlesHeight += bodyView.getMeasuredHeight();
        }

        if (retweetIcon.getVisibility() != GONE && retweetAuthorView.getVisibility() != GONE) {
            availWidth = width - icon.getMeasuredWidth() - mediaView.getMeasuredWidth()
                    - serviceIconMarginRight * 2 - itemSpace * 4;
            retweetIcon.measure(MeasureSpec.makeMeasureSpec(availWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            retweetAuthorView.measure(MeasureSpec.makeMeasureSpec(availWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            subtitlesHeight += Math.max(retweetAuthorView.getMeasuredHeight(), retweetIcon.getMeasuredHeight());
        }

        // The avatar sits beside the text column, so the row is at least as tall as the avatar.
        if (icon.getVisibility() != GONE) {
            subtitlesHeight = Math.max(icon.getMeasuredHeight(), subtitlesHeight);
        }

        int reasonHeight = 0;
        if (reasonView.getVisibility() != View.GONE) {
            reasonView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            reasonHeight = reasonView.getMeasuredHeight() + itemSpace;
        }
        // The reason line sits above the avatar row across the full width. Its height is added
        // after the max, so the avatar cannot absorb it.
        subtitlesHeight += reasonHeight;

        int buttonHeight = getResources().getDimensionPixelSize(Resources2.Dimen.mini_button_height);
        int actionBarHeight = 0;
        for (View view : extraViews) {
            if (view.getVisibility() != View.GONE) {
                // Each button is measured at exactly the mini button height. The buttons share one
                // row, so the last visible button's height is used instead of a sum.
                view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));
                actionBarHeight = view.getMeasuredHeight();
            }
        }
        // One item space is added on top, and a second at the bottom only when the title, subtitle
        // or avatar shows.
        setMeasuredDimension(width, subtitlesHeight + itemSpace  // top margin
                + actionBarHeight
                + ((titleText.getVisibility() == VISIBLE || subtitleView.getVisibility() == VISIBLE || icon.getVisibility() != GONE) ? itemSpace : 0) // bottom margin
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int y = itemSpace;
        // x is the avatar's right edge, using its measured height as the width. The avatar is then
        // laid out with its measured width as height, so its box is treated as square.
        final int x = itemSpace + icon.getMeasuredHeight();

        // The reason line comes first, and everything else shifts down by its height plus one item
        // space.
        if (reasonView.getVisibility() != GONE) {
            reasonView.layout(itemSpace, y, reasonView.getMeasuredWidth() + itemSpace, y + reasonView.getMeasuredHeight());
            y += reasonView.getMeasuredHeight() + itemSpace;
        }

        if (icon.getVisibility() != GONE) {
            icon.layout(itemSpace, y, x, y + icon.getMeasuredWidth());
        }

        if (referredByView != null && referredByView.getVisibility() != GONE) {
            referredByView.layout(itemSpace, y, itemSpace + referredByView.getMeasuredWidth(), y + referredByView.getMeasuredHeight());
        }

        boolean emptyButtonRow = true;
        for (View button : extraViews) {
            if (button.getVisibility() != GONE) {
                emptyButtonRow = false;
                break;
            }
        }

        // with no buttons and little text, center the text against the avatar
        if (emptyButtonRow && icon.getVisibility() != GONE && (titleText.getVisibility() == GONE || subtitleView.getVisibility() == GONE) && bodyView.getVisibility() == GONE && retweetIcon.getVisibility() == GONE) {
            y += (icon.getMeasuredHeight() / 2 - titleText.getMeasuredHeight() / 2 -
                    subtitleView.getMeasuredHeight() / 2 );
        }

        // Without an avatar, the text starts at the left margin.
        int textLeft = icon.getVisibility() != GONE ? x + itemSpace : itemSpace;
        int titleBottom = y + titleText.getMeasuredHeight();
        int maxRight = textLeft + titleText.getMeasuredWidth();
        titleText.layout(textLeft, y, maxRight, titleBottom);

        int left = maxRight + serviceIconMarginRight;
        int right = maxRight;
        int subtitleBottom = titleBottom;
        if (mediaView.getVisibility() != GONE) {
            right = left + mediaView.getMeasuredWidth();
        }

        // The service icon is centred vertically on the title line, just right of the title text.
        int serviceIconTop = y + (titleText.getMeasuredHeight() - mediaView.getMeasuredHeight()) / 2;
        mediaView.layout(left, serviceIconTop, right, serviceIconTop + mediaView.getMeasuredHeight());

        if (subtitleView.getVisibility() != GONE) {
            subtitleBottom = subtitleBottom + subtitleView.getMeasuredHeight();
            subtitleView.layout(textLeft, titleBottom, textLeft + subtitleView.getMeasuredWidth(), subtitleBottom);
        }

        int bodyTop = subtitleBottom;
        int bodyLeft = textLeft;
        if (bodyView.getVisibility() != GONE) {
            if (titleText.getVisibility() != GONE && subtitleView.getVisibility() != GONE) {
                // icon.getBottom() reflects the avatar layout done above, so the body starts below
                // whichever is lower: the avatar plus a gap, or the subtitle.
                bodyTop = Math.max(icon.getBottom() + serviceIconMarginRight, bodyTop);
                bodyLeft = itemSpace;
            }
            subtitleBottom = bodyTop + bodyView.getMeasuredHeight();

            bodyView.layout(bodyLeft, bodyTop, bodyLeft + bodyView.getMeasuredWidth(), subtitleBottom);
        }
        y = subtitleBottom;

        if (retweetIcon.getVisibility() != GONE && retweetAuthorView.getVisibility() != GONE) {
            // layoutRow's returned value moves y below the repost row before the buttons are
            // placed.
            y += layoutRow(textLeft, y, retweetViews);
        }
        y += serviceIconMarginRight;

        // The buttons go one service-icon margin below the last text row, starting at the text
        // column's left edge.
        layoutRow(textLeft, y, extraViews);
    }
}
