/*
 * Social bar view that shows who posted or flipped an item, its status text, age, activity summary
 * and an item toolbar, and can draw only that toolbar on demand. bind is the entry point: it
 * records the item, its resolved original and the section, picks the service config, then fills
 * the status views and the toolbar. The original item and its own original are observed, so any
 * commentary change reruns bindStatus, and both observers are removed when the view leaves the
 * window. The toolbar field set by bindToolbar is what draw uses in toolbar mode, so drawing in
 * that mode needs bind to have run first.
 */
package flipboard.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.HttpUtil;
import flipboard.toolbox.Util;
import flipboard.util.ImageLoader;
import flipboard.util.LinkTextUtils;
import flipboard.util.RelativeTime;
import flipboard.util.ShareHelper;
import flipboard.util.SocialHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class SocialBarTablet extends LinearLayout implements View.OnClickListener, FeedItem.CommentaryChangedObserver {

    /**
     * Service config chosen in bind; it supplies the service icon and the like icon, and is
     * checked for null before use because findService may find none.
     */
    private ConfigService serviceConfig;
    private FeedItem feedItem;
    private Section section;

    /**
     * Original of the primary item; its activity summary feeds the provenance line and it is the
     * item the toolbar menu is built for.
     */
    private FeedItem originalItem;
    // Original of the original item, also observed for commentary changes
    private FeedItem rootItem;
    private FLToolbar toolbar;
    /**
     * When true, draw paints only the toolbar; set through setToolbarMode, or only for the length
     * of one draw by drawWithToolbarMode.
     */
    private boolean toolbarMode;

    public SocialBarTablet(Context context) {
        super(context);
    }

    public SocialBarTablet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SocialBarTablet(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must run before the view is drawn in toolbar mode or gets commentary callbacks, since it
     * sets every field the other methods read; animated is only passed on to the toolbar menu.
     */
    public void bind(FeedItem item, Section section, boolean animated) {
        this.feedItem = item;
        this.originalItem = item.getPrimaryItem().findOriginal();
        this.section = section;
        // Items with no social context that are not Google Reader items use the "flipboard"
        // service config; all others use the config of the original item's service.
        if (!item.hasSocialContext() && !item.isGoogleReaderItem()) {
            serviceConfig = FlipboardManager.getInstance().findService("flipboard");
        } else {
            serviceConfig = FlipboardManager.getInstance().findService(originalItem.getService());
        }

        // Both the original and its own original are observed, so a commentary change on either
        // reruns bindStatus; onDetachedFromWindow removes these observers.
        originalItem.addObserver(this);
        rootItem = originalItem.findOriginal();
        rootItem.addObserver(this);
        bindStatus(this);
        bindToolbar(this, animated);
    }

    /**
     * Shows the back button, labels it with the given title or, when title is null, the section's
     * display title, and on click opens the section and finishes the current activity; the view's
     * context must be an Activity for the cast to succeed.
     */
    public void bindBackButton(final Section section, final String usageNavFrom, String title) {
        Button actionBarBackBtn = (Button) findViewById(R.id.back_to_flipboard_button);
        actionBarBackBtn.setVisibility(View.VISIBLE);
        if (title == null) {
            title = section.getDisplayTitle();
        }

        if (title != null) {
            actionBarBackBtn.setText(title);
        } else {
            actionBarBackBtn.setText(section.getDisplayTitle());
        }

        actionBarBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = (Activity) getContext();
                SectionLauncher.forSection(section).openSection(activity, usageNavFrom, -1,
                        false, new Function1<Intent, Unit>() {
                            @Override
                            public Unit invoke(Intent intent) {
                                // The launch intent is marked as not started by a Flipboard
                                // activity before the section is opened with it.
                                intent.putExtra("launched_by_flipboard_activity", false);
                                return null;
                            }
                        });
                // The custom transition is applied after the section is started and before this
                // activity finishes.
                activity.overridePendingTransition(R.anim.switch_app_in, R.anim.switch_app_out);
                activity.finish();
            }
        });
    }

    /**
     * Fills author, service icon, status text, age and activity summary from feedItem, its
     * resolved original and rootItem; it reruns on each commentary change, so every step has to
     * work when repeated on the same views.
     */
    private void bindStatus(View containerView) {
        bindAttribution(containerView, feedItem, section, this);

        // The status container is tagged with the resolved original, but onClick opens comments
        // for feedItem whatever view was clicked.
        FeedItem statusOriginal = feedItem.getPrimaryItem().findOriginal();
        View status = containerView.findViewById(R.id.status_container_original);
        status.setTag(statusOriginal);
        status.setOnClickListener(this);
        FLMediaView authorIconView = (FLMediaView) status.findViewById(R.id.status_original_author_icon);
        boolean hasSocialContext = feedItem.hasSocialContext();
        String authorName = statusOriginal.getAuthorDisplayName();
        // With social context the icon comes from rootItem's author image, else the default
        // avatar; without it the author section link's image is used, and the icon is hidden when
        // there is none.
        if (hasSocialContext) {
            if (rootItem.getAuthorImage() != null && rootItem.getAuthorImage().getImage() != null) {
                ImageLoader.with(getContext())
                        .load(rootItem.getAuthorImage().getImage())
                        .into(authorIconView);
            } else {
                authorIconView.setBitmap(R.drawable.avatar_default);
            }
        } else {
            FeedSectionLink link = feedItem.getAuthorSectionLink();
            if (link != null && link.image != null && link.image.getImage() != null) {
                authorIconView.setVisibility(View.VISIBLE);
                ImageLoader.with(getContext())
                        .load(link.image.getImage())
                        .into(authorIconView);
            } else {
                authorIconView.setVisibility(View.GONE);
            }

            // Without social context the name falls back in order to the section link title,
            // rootItem's host name, then the domain of rootItem's source URL; if all are missing
            // it stays the original's author display name.
            if (link != null) {
                authorName = link.title;
            } else if (rootItem.getHostDisplayName() != null) {
                authorName = rootItem.getHostDisplayName();
            } else if (rootItem.getSourceURL() != null) {
                authorName = HttpUtil.getDomain(rootItem.getSourceURL());
            }
        }

        // A null name leaves whatever text the author view already had.
        if (authorName != null) {
            final FLTextView2 authorTextView = (FLTextView2) containerView.findViewById(R.id.status_author);
            authorTextView.setText(authorName);
        }

        FLMediaView statusServiceIcon = (FLMediaView) containerView.findViewById(R.id.service_icon);
        // The service icon shows only when the item has social context and the config has an
        // icon16URL; every other case hides it.
        if (hasSocialContext) {
            statusServiceIcon.setVisibility(View.VISIBLE);
            if (serviceConfig != null && serviceConfig.icon16URL != null) {
                ImageLoader.with(getContext()).load(serviceConfig.icon16URL).into(statusServiceIcon);
            } else {
                statusServiceIcon.setVisibility(View.GONE);
            }
        } else {
            statusServiceIcon.setVisibility(View.GONE);
        }

        TextView statusText = (TextView) containerView.findViewById(R.id.author_text);
        FeedItem inlineAudioItem = null;
        // Only the first inline item is checked, and only when it has an audio URL.
        if (feedItem.getInlineItems() != null && feedItem.getInlineItems().size() > 0 && feedItem.getInlineItems().get(0).getAudioURL() != null) {
            inlineAudioItem = feedItem.getInlineItems().get(0);
        }

        String statusMessage;
        // Status text prefers the description of an audio item, then that of an audio inline item,
        // and otherwise the original's plain text; empty or null text hides the view.
        if (feedItem.isAudio()) {
            statusMessage = feedItem.getDescription();
        } else if (inlineAudioItem != null && inlineAudioItem.isAudio()) {
            statusMessage = inlineAudioItem.getDescription();
        } else {
            statusMessage = statusOriginal.getPlainText();
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            // The text is passed through Util.ellipsize with a limit of 1000 and, when the item
            // has section links, linkified with the section, the item's Flint ad and
            // "sectionLink".
            statusMessage = Util.ellipsize(statusMessage, 1000);
            if (feedItem.getSectionLinks() != null && feedItem.getSectionLinks().size() > 0) {
                statusText.setText(LinkTextUtils.linkifyText(statusMessage, feedItem.getSectionLinks(), section, feedItem.getFlintAd(), "sectionLink"));
            } else {
                statusText.setText(statusMessage);
            }
        } else {
            statusText.setVisibility(View.GONE);
        }

        // show tags inline
        StringBuilder timeAndTags = new StringBuilder();
        // getDateCreated is multiplied by 1000 to give milliseconds; the long literal keeps the
        // product in long arithmetic, so 1500000000 becomes 1500000000000 without int overflow.
        // The visibility name, if any, follows after the separator.
        timeAndTags.append(RelativeTime.formatTimeAgo(getContext(), statusOriginal.getDateCreated() * 1000L));
        if (feedItem.getVisibilityDisplayName() != null) {
            timeAndTags.append(getResources().getString(R.string.list_tags_separator)).append(feedItem.getVisibilityDisplayName());
        }
        FLTextView2 statusAge = (FLTextView2) containerView.findViewById(R.id.status_age);
        statusAge.setText(timeAndTags.toString());
        FLTextView2 provenance = (FLTextView2) containerView.findViewById(R.id.provenance);
        FLChameleonImageView heart = (FLChameleonImageView) containerView.findViewById(R.id.provenance_image);
        // An empty summary hides both the provenance text and the heart; otherwise the text shows,
        // and the heart gets the service's like icon and is shown only when a service config
        // exists.
        String summary = CommentaryStrings.buildActivitySummary(getContext(), originalItem);
        if (TextUtils.isEmpty(summary)) {
            provenance.setVisibility(View.GONE);
            heart.setVisibility(View.GONE);
            provenance.setText(null);
        } else {
            provenance.setText(summary);
            provenance.setVisibility(View.VISIBLE);
            if (serviceConfig != null) {
                heart.setImageResource(ShareHelper.getSocialLikeIcon(serviceConfig));
                ShareHelper.setChameleonToggle(heart, false, false);
                heart.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * @param containerView The containing view from which to get the attribution views.
     * @param item          The item that is being shown, whether or not it is the original.
     * @param section       The section containing the item.
     * @param listener      The object to link to clicking on one of the original section or author text views.
     */
    private static void bindAttribution(View containerView, FeedItem item, Section section, View.OnClickListener listener) {
        FeedItem statusItem = item.getPrimaryItem();
        // The flipped row appears only when the primary item differs from its resolved original
        // and its service is "flipboard"; otherwise the row's visibility is left unchanged.
        if (statusItem != statusItem.findOriginal() && statusItem.getService().equals("flipboard")) {
            View flippedView = containerView.findViewById(R.id.attribution_flipped);
            flippedView.setVisibility(View.VISIBLE);
            bindFlippedAuthor(flippedView, statusItem, listener);
        }
    }

    /**
     * Fills the flipped row with the flipper's avatar or the default one, name, service icon and
     * magazine title, then tags the row with the item and routes its clicks to the listener; a
     * missing icon URL or title leaves that view unchanged.
     */
    private static void bindFlippedAuthor(final View flippedView, final FeedItem item, View.OnClickListener listener) {
        FLMediaView flippedIconView = (FLMediaView) flippedView.findViewById(R.id.status_author_icon);
        FLTextView authorTextView = (FLTextView) flippedView.findViewById(R.id.flipped_author_name);
        FLMediaView serviceIconView = (FLMediaView) flippedView.findViewById(R.id.flipped_service_icon);
        FLTextView sectionTextView = (FLTextView) flippedView.findViewById(R.id.flipped_subtitle);
        if (item.getAuthorImage() != null && item.getAuthorImage().getImage() != null) {
            ImageLoader.with(flippedIconView.getContext()).
                    load(item.getAuthorImage().getImage()).
                    into(flippedIconView);
        } else {
            flippedIconView.setBitmap(R.drawable.avatar_default);
        }
        authorTextView.setText(item.getAuthorDisplayName());

        ConfigService config = FlipboardManager.getInstance().findService(item.getService());
        if (config != null && config.icon16URL != null) {
            ImageLoader.with(serviceIconView.getContext())
                    .load(config.icon16URL)
                    .into(serviceIconView);
        }
        FeedSectionLink link = item.getMagazineSectionLink();
        if (link != null && link.title != null) {
            sectionTextView.setText(link.title);
        }
        flippedView.setTag(item);
        flippedView.setOnClickListener(listener);
    }

    /**
     * Stores the toolbar that draw needs in toolbar mode, clears its header, and builds the menu
     * for originalItem with feedItem also passed, under "detail".
     */
    private void bindToolbar(View view, boolean animated) {
        toolbar = (FLToolbar) view.findViewById(R.id.toolbar);
        toolbar.setHeader(false, false, null);
        toolbar.setFeedItemMenu(section, originalItem, true, true, feedItem, "detail", animated);
    }

    @Override
    public void onClick(View view) {
        // The context must be a FlipboardActivity; every click routed here, from the status
        // container or the flipped row, opens comments for feedItem.
        SocialHelper.openComments(feedItem, section, (FlipboardActivity) getContext(), "detail_button", false);
    }

    @Override
    public void onCommentaryChanged(FeedItem changedItem) {
        // changedItem is ignored; the whole status area is rebuilt.
        bindStatus(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The null checks cover a view detached before bind ever ran.
        if (originalItem != null) {
            originalItem.removeObserver(this);
        }
        if (rootItem != null) {
            rootItem.removeObserver(this);
        }
        super.onDetachedFromWindow();
    }

    /**
     * When on, only the toolbar is drawn; when off, the whole SocialBarTablet is drawn normally.
     */
    public void setToolbarMode(boolean on) {
        // Invalidates only on a real change, so repeated calls with the same value cause no
        // redraw.
        if (toolbarMode != on) {
            toolbarMode = on;
            invalidate();
        }
    }

    /**
     * Draws once into the canvas in the given mode, then restores the previous mode without
     * invalidating, so the on-screen state is unchanged.
     */
    public void drawWithToolbarMode(Canvas canvas, boolean on) {
        boolean savedToolbarMode = toolbarMode;
        toolbarMode = on;
        draw(canvas);
        toolbarMode = savedToolbarMode;
    }

    @Override
    public void draw(Canvas canvas) {
        if (toolbarMode) {
            canvas.save();
            // Translating by the toolbar's left and top puts it where it sits inside this view,
            // because the toolbar draws in its own coordinates.
            canvas.translate(toolbar.getLeft(), toolbar.getTop());
            toolbar.draw(canvas);
            canvas.restore();
        } else {
            super.draw(canvas);
        }
    }
}
