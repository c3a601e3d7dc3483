/*
 * Fills a comment-list header with an item's author avatar, attribution line, caption and a
 * one-line stats strip. bind takes a section and feed item, and bindCommentary takes a commentary
 * entry whose own counts replace the item's. Both run the same avatar, description, caption and
 * stats steps, but only bind updates the section, the liked flag and the badge. For twitter items
 * the stats strip gains inline retweet and like links, and the like link flips a locally held flag
 * and reports it to the LikeListener. refresh queues a rebuild of the stats from the current
 * item's commentary counts.
 */
package flipboard.gui.comments;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.AttributionBadgeView;
import flipboard.gui.section.SectionCoverUtils;
import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.DisplayUtil;
import flipboard.util.ImageLoader;
import flipboard.util.LinkTextUtils;
import flipboard.util.RelativeTime;
import flipboard.util.SocialHelper;

public class CommentHeaderViewHolder extends RecyclerView.ViewHolder {

    /**
     * Receives the toggled liked state. The holder does not change the item itself, and it does
     * not change the displayed label when the listener is called.
     */
    public interface LikeListener {
        void onLikeChanged(FlipboardActivity activity, boolean isLiked);
    }

    private FeedItem currentItem;
    private LikeListener listener;

    private FLMediaView avatarView;
    private AttributionBadgeView badgeView;
    private TextView descriptionView;
    private TextView captionView;
    private FLTextView socialStatsView;

    /**
     * Seeded from the item in bind and flipped on each like-link tap. bindCommentary does not
     * reset it, so it keeps whatever value the last bind or tap left.
     */
    private boolean liked;
    private FlipboardActivity activity;

    /**
     * These four labels are read from resources once, in the constructor, and reused for every
     * rebuild of the stats strip.
     */
    private String separatorText;
    private String likedText;
    private String likeText;
    private String retweetText;
    /**
     * Assigned only in bind and read when the retweet link is tapped, so it stays null if only
     * bindCommentary has run.
     */
    private Section section;

    public CommentHeaderViewHolder(LikeListener listener, View headerView) {
        super(headerView);

        this.listener = listener;
        avatarView = (FLMediaView) headerView.findViewById(R.id.comments_header_user_avatar);
        badgeView = (AttributionBadgeView) headerView.findViewById(R.id.comments_header_badge);
        descriptionView = (TextView) headerView.findViewById(R.id.comments_header_description);
        captionView = (TextView) headerView.findViewById(R.id.comments_header_caption);
        socialStatsView = (FLTextView) headerView.findViewById(R.id.comments_header_social_stats);
        // The activity supplies image loading, resources and the argument to the like callback;
        // the cast requires the header's context to resolve to a FlipboardActivity.
        activity = (FlipboardActivity) DisplayUtil.getActivity(headerView.getContext());

        separatorText = headerView.getResources().getString(R.string.attribution_inline_activity_separator);
        likedText = headerView.getResources().getString(R.string.item_was_liked_state);
        likeText = headerView.getResources().getString(R.string.like_button);
        retweetText = headerView.getResources().getString(R.string.social_button_retweet);
    }

    public void bind(Section section, FeedItem feedItem) {
        this.section = section;
        currentItem = feedItem;
        liked = feedItem.isLiked();

        loadAvatar(feedItem);
        setDescription(feedItem);
        setCaption(feedItem);
        // Here the counts come from the item's own commentary, unlike bindCommentary, which passes
        // the entry's counts.
        setSocialStats(feedItem, feedItem.getCommentary().likeCount, feedItem.getCommentary().shareCount, feedItem.getCommentary().commentCount);
        if ("twitter".equals(feedItem.getService())) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setAttribution(AttributionBadgeView.AttributionType.TWEET);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * The badge, section and liked flag keep whatever the last bind set.
     */
    public void bindCommentary(CommentaryResult.Item comment) {
        currentItem = comment.item;

        loadAvatar(currentItem);
        setDescription(currentItem);
        setCaption(currentItem);
        setSocialStats(currentItem, comment.likeCount, comment.shareCount, comment.commentCount);
    }

    private void loadAvatar(FeedItem item) {
        // The fallback avatar is built from the display name at size 40. It serves as the
        // placeholder while the remote image loads, or as the image itself when no URL exists.
        Drawable defaultDrawable = SectionCoverUtils.getAvatarDrawable(activity, item.getAuthorDisplayName(), 40);
        if (item.getAuthorImage() != null && item.getAuthorImage().getSmallestAvailableUrl() != null) {
            ImageLoader.with(activity).load(item.getAuthorImage().getSmallestAvailableUrl()).circleCrop().placeholder(defaultDrawable).into(avatarView);
        } else {
            avatarView.setDrawable(defaultDrawable);
        }
    }

    private void setDescription(FeedItem item) {
        CharSequence description = SectionCoverUtils.buildSocialCardAttribution(activity, item);
        descriptionView.setText(description);
        // Without LinkMovementMethod, the clickable spans in the attribution text would not
        // respond to taps.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setCaption(FeedItem item) {
        // A null item or empty text hides the caption view entirely rather than showing a blank
        // line.
        if (item == null || TextUtils.isEmpty(item.getText())) {
            captionView.setVisibility(View.GONE);
        } else {
            captionView.setVisibility(View.VISIBLE);

            CharSequence caption = LinkTextUtils.linkifyText(item.getText(), item.getSectionLinks(), null, null, "socialCard");
            captionView.setText(caption);
        }
    }

    void setSocialStats(final FeedItem feedItem, int likeCount, int shareCount, int commentCount) {
        if (feedItem == null) {
            socialStatsView.setVisibility(View.GONE);
            return;
        }

        socialStatsView.setVisibility(View.VISIBLE);
        SpannableStringBuilder statsText = new SpannableStringBuilder();
        // The creation time is multiplied by 1000 for the relative-time formatter, and the 1000L
        // literal keeps the product in long arithmetic. A zero or negative value skips the time,
        // and the strip then starts with a separator.
        if (feedItem.getDateCreated() > 0) {
            statsText.append(RelativeTime.formatTimeSinceWithUnits(itemView.getContext(), feedItem.getDateCreated() * 1000L, true));
        }

        // Each nonzero count is appended with a leading separator. For example, a dated item with
        // 3 likes, 0 shares and 1 comment yields time, separator, likes text, separator, comment
        // text.
        if (likeCount > 0) {
            statsText.append(separatorText);
            statsText.append(SectionCoverUtils.getPluralString(activity.getResources(), likeCount, R.string.liked_this_inline_n_person_format, R.string.liked_this_inline_n_people_format));
        }

        if (shareCount > 0) {
            statsText.append(separatorText);
            statsText.append(SectionCoverUtils.getPluralString(activity.getResources(), shareCount, R.string.reflip_single_inline_format, R.string.reflips_multiple_inline_format));
        }

        if (commentCount > 0) {
            statsText.append(separatorText);
            statsText.append(SectionCoverUtils.getPluralString(activity.getResources(), commentCount, R.string.comment_single_inline_format, R.string.comments_multiple_inline_format));
        }

        // Only twitter items get the retweet and like links, each with its own leading separator.
        if ("twitter".equals(feedItem.getService())) {
            statsText.append(separatorText);
            SpannableString retweet = new SpannableString(retweetText);
            retweet.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The share uses the section field as it is at tap time, not at the time the
                    // stats were built.
                    SocialHelper.shareItemIfLoggedIn((FlipboardActivity) widget.getContext(), section, feedItem, "social_card");
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // The link is drawn black and without an underline, so it blends with the
                    // surrounding stats text.
                    ds.setUnderlineText(false);
                    ds.linkColor = Color.BLACK;
                }
            }, 0, retweet.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            statsText.append(retweet);

            statsText.append(separatorText);
            // The label comes from the item's isLiked, not from the liked field. A tap therefore
            // does not change the text until the stats are rebuilt from an updated item.
            SpannableString likeButtonText = new SpannableString(feedItem.isLiked() ? likedText : likeText);
            likeButtonText.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Each tap inverts the local flag and hands the new value to the listener.
                    liked = !liked;
                    listener.onLikeChanged(activity, liked);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                    ds.linkColor = Color.BLACK;
                }
            }, 0, likeButtonText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            statsText.append(likeButtonText);
        }

        socialStatsView.setText(statsText);
    }

    public void refresh() {
        FlipboardManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // This always reads the current item's commentary, so after bindCommentary it
                // shows the item's counts rather than the counts the entry supplied.
                setSocialStats(currentItem, currentItem.getCommentary().likeCount, currentItem.getCommentary().shareCount, currentItem.getCommentary().commentCount);
            }
        });
    }
}
