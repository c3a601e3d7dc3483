/*
 * Builds the text, images and choices shown on section covers and item cards from FeedItem and
 * Section data. Helpers pick a cover item, build attribution, bylines, titles and excerpts, and
 * make avatars, blurred bitmaps and gradients. Several text builders share getHostDisplayName and
 * getSourceHost to get a readable source name, and attribution pieces are put together with the
 * same format resource. The class holds no per-call state; the only shared state is the small
 * gradient cache, whose drawables are handed out to every caller that asks with the same key.
 */
package flipboard.gui.section;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;

import flipboard.gui.FLMediaView;
import flipboard.gui.section.cover.SectionCoverKey;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.Metric;
import flipboard.resources.Resources2;
import flipboard.service.ConfigAccessor;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.HashUtils;
import flipboard.toolbox.HttpUtil;
import flipboard.toolbox.Util;
import flipboard.util.ImageLoader;
import flipboard.util.LinkTextUtils;
import flipboard.util.NavigationHelper;
import flipboard.util.RelativeTime;
import flipboard.util.TypefaceSpan;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SectionCoverUtils {

    /**
     * Tries sources in a fixed order and returns the first non-blank one: item title, the primary
     * item's plain text, the stripped excerpt, then the first URL. Section covers always get null,
     * so they show no title.
     */
    public static String getCoverTitle(FeedItem coverItem) {
        if (coverItem.isSectionCover()) {
            return null;
        } else if (!Util.isBlank(coverItem.getTitle())) {
            return coverItem.getTitle();
        } else if (!Util.isBlank(coverItem.getPrimaryItem().getPlainText())) {
            return coverItem.getPrimaryItem().getPlainText();
        } else if (!Util.isBlank(coverItem.getStrippedExcerptText())) {
            return coverItem.getStrippedExcerptText();
        } else if (coverItem.getUrls() != null && !coverItem.getUrls().isEmpty()) {
            return coverItem.getUrls().get(0);
        } else {
            return null;
        }
    }

    /**
     * An explicit image attribution wins over the host name. A null or blank result is returned as
     * is, without the format string, so callers can hide the label.
     */
    public static String getImageAttributionText(FeedItem item) {
        String attribution = null;
        if (item.getImageAttribution() != null) {
            attribution = item.getImageAttribution();
        } else {
            attribution = getHostDisplayName(item);
        }
        if (!Util.isBlank(attribution)) {
            attribution = Format.format(FlipboardManager.getInstance().getResources().getString(Resources2.StringRes.section_cover_photo_attribution_format), attribution);
        }
        return attribution;
    }

    /**
     * Order of the result: primary author first, then the current user if they are a contributor,
     * then the other contributors in section order. The primary author is added even when
     * contributors are hidden, and no duplicate names are removed, so the primary author can also
     * appear again further down.
     */
    public static List<SectionCoverKey> getCoverContributors(Section coverSection, FeedItem item) {
        List<SectionCoverKey> contributors = new ArrayList<>();

        if (!item.getHideContributors()) {
            if (coverSection != null && coverSection.getContributors() != null) {
                for (Commentary commentary : coverSection.getContributors()) {
                    String authorDisplayName = commentary.authorDisplayName;
                    Image authorImage = commentary.authorImage;
                    // Only commentary of type "contributor" with a visible name counts; other
                    // commentary types are skipped.
                    if ("contributor".equals(commentary.type) && !Util.isBlank(authorDisplayName)) {
                        SectionCoverKey p = new SectionCoverKey(authorDisplayName, authorImage);
                        if (FlipboardManager.getInstance().getUser().uid.equals(commentary.userid)) {
                            // Sort current user to the front of the list
                            contributors.add(0, p);
                        } else {
                            contributors.add(p);
                        }
                    }
                }
            }
        }

        String primaryAuthorName = item.getPrimaryItem().getAuthorDisplayName();
        Image primaryAuthorImage = item.getPrimaryItem().getAuthorImage();
        if (!Util.isBlank(primaryAuthorName)) {
            // Inserted at index 0 after the loop, so it goes ahead of the current user moved to
            // the front above.
            contributors.add(0, new SectionCoverKey(primaryAuthorName, primaryAuthorImage));
        }

        return contributors;
    }

    /**
     * Names the first min(maxContributors, size) people and counts the rest. Example with five
     * people A to E and maxContributors 3: count is 3, the loop writes "A, B", the list is longer
     * than the limit, so ", C" is added and the "n others" format gets "A, B, C" and 2. With
     * exactly three people, "A, B" and "C" go into the "xx and x" format. A limit of zero or an
     * empty list gives null.
     */
    public static String buildBylineText(List<SectionCoverKey> personData, int maxContributors) {
        Context context = FlipboardManager.getInstance().getAppContext();
        String byRaw;
        int count = Math.min(maxContributors, personData.size());
        if (count < 1){
            return null;
        } else if (count == 1) {
            byRaw = context.getString(Resources2.StringRes.toc_magazine_byline);
            return Format.format(byRaw, personData.get(0).sectionId);
        } else {
            // List every shown person except the last one
            StringBuilder creditsText = new StringBuilder();
            // Stops one short of count because the last shown name is placed by the format string
            // or appended below.
            for (int i = 0, len = count - 1; i < len; i++) {
                creditsText.append(personData.get(i).sectionId);
                if ((i + 1) < len) {
                    creditsText.append(", ");
                }
            }
            if (personData.size() <= maxContributors) {
                byRaw = context.getString(Resources2.StringRes.section_cover_by_xx_and_x_format);
                return Format.format(byRaw, creditsText.toString(), personData.get(count - 1).sectionId);
            } else {
                creditsText.append(", ").append(personData.get(count - 1).sectionId);
                int extraContributors = personData.size() - maxContributors;
                // A single extra person uses the singular format so the count reads correctly.
                if (extraContributors == 1) {
                    byRaw = context.getString(Resources2.StringRes.section_cover_by_x_and_n_other_person_format);
                } else {
                    byRaw = context.getString(Resources2.StringRes.section_cover_by_xx_and_n_others_format);
                }
                return Format.format(byRaw, creditsText.toString(), extraContributors);
            }
        }
    }

    /**
     * A display name that points at the Flipboard CDN is rejected, and the host from the source
     * URL is used in its place; null when neither gives a name.
     */
    public static String getHostDisplayName(FeedItem feedItem) {
        if (feedItem.getHostDisplayName() != null && !feedItem.getHostDisplayName().contains("cdn.flipboard.com")) {
            return feedItem.getHostDisplayName();
        } else {
            String sourceHost = getSourceHost(feedItem);
            if (sourceHost != null) {
                return sourceHost;
            }
            return null;
        }
    }

    private static String getSourceHost(FeedItem feedItem) {
        String sourceHost = null;
        if (!feedItem.getHideSourceUrl()) {
            sourceHost = HttpUtil.getHost(feedItem.getSourceURL());
            if (sourceHost != null) {
                if (sourceHost.startsWith("www.")) {
                    sourceHost = sourceHost.substring("www.".length());
                } else if (sourceHost.startsWith("api.")) {
                    sourceHost = sourceHost.substring("api.".length());
                } else if (sourceHost.startsWith("m.")) {
                    sourceHost = sourceHost.substring("m.".length());
                } else if (sourceHost.startsWith("image.")) {
                    sourceHost = sourceHost.substring("image.".length());
                }
                if (sourceHost.contains("cdn.flipboard.com") || sourceHost.contains("flip.it")) {
                    sourceHost = null;
                }
            }
        }
        return sourceHost;
    }

    /**
     * Fills the terms format with the configured terms and privacy URLs, parses it as HTML, then
     * swaps each link for a span that opens the page through NavigationHelper with the link text
     * as its title and navFrom as the source.
     */
    public static void setTermsAndPrivacyText(TextView textView, final String navFrom) {
        String termsOfUseUrl = ConfigAccessor.getConfig().getTermsOfUseURLString();
        String privacyPolicyUrl = ConfigAccessor.getConfig().getPrivacyPolicyURLString();
        String termsFormat = textView.getResources().getString(Resources2.StringRes.first_launch_category_picker_terms_format);
        CharSequence termsText = Html.fromHtml(Format.format(termsFormat, termsOfUseUrl, privacyPolicyUrl));
        SpannableStringBuilder builder = new SpannableStringBuilder(termsText);
        // The spans are read into an array first, so adding and removing spans inside the loop
        // does not disturb the walk.
        URLSpan[] urlSpans = builder.getSpans(0, termsText.length(), URLSpan.class);
        // Replace each plain URL span with one that opens the link inside the app
        for (URLSpan urlSpan : urlSpans) {
            int spanStart = builder.getSpanStart(urlSpan);
            int spanEnd = builder.getSpanEnd(urlSpan);
            int spanFlags = builder.getSpanFlags(urlSpan);
            final String linkText = builder.subSequence(spanStart, spanEnd).toString();
            final String url = urlSpan.getURL();
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    NavigationHelper.openWebUrl(widget.getContext(), linkText, url, navFrom);
                }
            }, spanStart, spanEnd, spanFlags);
            builder.removeSpan(urlSpan);
        }
        textView.setText(builder);
    }

    /**
     * Applies the medium typeface to the first prefixLength characters. Text shorter than the
     * prefix is returned unstyled; a prefix of zero adds an empty span that styles nothing.
     */
    private static SpannableString applyTypefaceToPrefix(CharSequence text, int prefixLength) {
        SpannableString styledText = new SpannableString(text);
        if (text.length() < prefixLength) {
            return styledText;
        }
        FlipboardManager manager = FlipboardManager.getInstance();
        styledText.setSpan(new TypefaceSpan(manager.getMedium()), 0, prefixLength, 0);
        return styledText;
    }

    /**
     * With an author section link, builds "publisher, date, author" from the link title, relative
     * date and author name, leaving out parts that are turned off, empty or repeated, and can
     * linkify the author links. Without one, it falls back to buildSourceAttributionText. Null
     * item gives null.
     */
    public static CharSequence buildAttributionText(Context context, Section section, FeedItem item, int maxLines,
                                                    boolean showDate, boolean showAuthor, boolean linkAuthor) {
        String publisherName = null;
        if (item == null) {
            return null;
        }
        FeedSectionLink authorSectionLink = item.getAuthorSectionLink();
        CharSequence attribution;
        if (authorSectionLink != null) {
            String linkTitle = authorSectionLink.title;
            // A link title that is a Flipboard CDN address is treated as missing.
            if (linkTitle != null && linkTitle.contains("cdn.flipboard.com")) {
                linkTitle = null;
            }
            attribution = item.getAuthorDisplayName();
            boolean hasLinkTitle = !TextUtils.isEmpty(linkTitle);
            boolean hasAuthor = !TextUtils.isEmpty(attribution);
            // When the item's author link is the section already on screen, its title is not shown
            // as publisher and the text is not linked.
            boolean isCurrentSection = section != null && section.matchesLink(authorSectionLink);
            if (hasLinkTitle && !isCurrentSection) {
                publisherName = linkTitle;
                if (hasAuthor && linkTitle.equals(attribution)) {
                    // Don't show the same name twice
                    hasAuthor = false;
                }
            }
            String publisherAndDate;
            // The creation time is multiplied by 1000 as a long before formatting the relative
            // time. When a publisher exists, publisher and date are joined through the shared
            // attribution format.
            if (showDate && !item.hideTimelineDate()) {
                publisherAndDate = RelativeTime.formatTimeAgo(context, item.getDateCreated() * 1000L).toString();
                if (!TextUtils.isEmpty(publisherName)) {
                    publisherAndDate = Format.format(context.getString(Resources2.StringRes.publisher_author_attribution_format), publisherName, publisherAndDate);
                }
            } else {
                publisherAndDate = publisherName;
            }
            // If a publisher or date exists, the author is joined after them; if not, the author
            // name stays alone as the whole text. With the author off or missing, only publisher
            // and date remain, which may be null.
            if (hasAuthor && showAuthor) {
                if (!TextUtils.isEmpty(publisherAndDate)) {
                    attribution = Format.format(context.getString(Resources2.StringRes.publisher_author_attribution_format), publisherAndDate, attribution);
                }
            } else {
                attribution = publisherAndDate;
            }
            if (linkAuthor && !TextUtils.isEmpty(attribution) && !isCurrentSection) {
                // Styles as many leading characters as the link title has, or none when there is
                // no title, then links only author section links that carry a remote id.
                SpannableString styledAttribution = applyTypefaceToPrefix(attribution, hasLinkTitle ? linkTitle.length() : 0);
                List<FeedSectionLink> authorLinks = new ArrayList<>();
                for (FeedSectionLink link : item.getSectionLinks()) {
                    if (link.isAuthor() && link.remoteid != null) {
                        authorLinks.add(link);
                    }
                }
                attribution = LinkTextUtils.linkifySpannable(styledAttribution, authorLinks, section, item.getFlintAd(), "sectionLink", maxLines,
                        false, FlipboardManager.getInstance().getBold());
            }
        } else {
            attribution = buildSourceAttributionText(context, item, showDate, showAuthor);
        }
        return attribution;
    }

    /**
     * Same assembly as the linked path, using the host display name as publisher. An author whose
     * name matches the host ignoring case is dropped, so "Example.com" by "example.com" shows the
     * name once.
     */
    private static CharSequence buildSourceAttributionText(Context context, FeedItem item, boolean showDate, boolean showAuthor) {
        String hostName = getHostDisplayName(item);
        String authorDisplayName = item.getAuthorDisplayName();
        CharSequence attribution = authorDisplayName;
        boolean hasHost = hostName != null;
        boolean hasAuthor = attribution != null;
        if (hasHost && hasAuthor && authorDisplayName.equalsIgnoreCase(hostName)) {
            hasAuthor = false;
        }
        String publisherName = hasHost ? hostName : null;
        String publisherAndDate;
        if (showDate && !item.hideTimelineDate()) {
            publisherAndDate = RelativeTime.formatTimeAgo(context, item.getDateCreated() * 1000L).toString();
            if (!TextUtils.isEmpty(publisherName)) {
                publisherAndDate = Format.format(context.getString(Resources2.StringRes.publisher_author_attribution_format), publisherName, publisherAndDate);
            }
        } else {
            publisherAndDate = publisherName;
        }
        if (hasAuthor && showAuthor) {
            if (!TextUtils.isEmpty(publisherAndDate)) {
                attribution = Format.format(context.getString(Resources2.StringRes.publisher_author_attribution_format), publisherAndDate, attribution);
            }
        } else {
            attribution = publisherAndDate;
        }
        // The host-length prefix is styled only when a host exists. A price, when present, is then
        // put ahead of the whole text through the same format, so it is joined after the styling
        // and the styled host is no longer at the start.
        if (hasHost) {
            attribution = applyTypefaceToPrefix(attribution, hostName.length());
            String itemPrice = item.getItemPrice();
            if (!TextUtils.isEmpty(itemPrice)) {
                attribution = Format.format(context.getString(Resources2.StringRes.publisher_author_attribution_format), itemPrice, attribution);
            }
        }
        return attribution;
    }

    /**
     * Header-only sections show just the author name. Otherwise the source host fills an empty
     * author, or is put in front: host "example.com" and author "Jane" give "example.com / Jane",
     * while "Jane, example.com" already contains the host and is kept as it is.
     */
    public static String getAuthorLine(Section section, FeedItem item) {
        String authorLine = item.getAuthorDisplayName();
        if (section.isHeaderOnly()) {
            return authorLine;
        }

        String hostDisplayName = getSourceHost(item);
        if (TextUtils.isEmpty(authorLine)) {
            authorLine = hostDisplayName;
        } else if (!TextUtils.isEmpty(hostDisplayName) && !authorLine.contains(hostDisplayName)) {
            authorLine = hostDisplayName + " / " + authorLine;
        }

        return authorLine;
    }

    /**
     * Prepends the author to the excerpt with a bullet separator unless the author overlaps the
     * source name. Example: source "Jane Doe" and author "Jane" overlap, so the excerpt is
     * returned alone. With no excerpt the author name is returned; with neither, null.
     */
    public static String getExcerptWithAuthor(FeedItem item) {
        String excerpt = item.getStrippedExcerptText();
        String author = item.getAuthorDisplayName();
        String hostDisplayName = getAuthorOrSourceName(item);
        if (hostDisplayName != null && author != null && (hostDisplayName.contains(author) || author.contains(hostDisplayName))) {
            author = null;
        }
        if (author != null) {
            if (excerpt != null) {
                excerpt = author + " \u2022 " + excerpt;
            } else {
                excerpt = author;
            }
        }

        return excerpt;
    }

    /**
     * Status items skip the link title and host and go straight to the author name. Other items
     * prefer the author link title, then the host name, and fall back to the author name when both
     * are null.
     */
    public static String getAuthorOrSourceName(FeedItem item) {
        String hostDisplayName = null;
        if (!item.isStatus()) {
            FeedSectionLink authorSectionLink = item.getAuthorSectionLink();
            if (authorSectionLink != null && authorSectionLink.title != null) {
                hostDisplayName = authorSectionLink.title;
            } else {
                hostDisplayName = SectionCoverUtils.getHostDisplayName(item);
            }
        }
        if (hostDisplayName == null) {
            hostDisplayName = item.getAuthorDisplayName();
        }
        return hostDisplayName;
    }

    /**
     * Looks at most at the first count items and returns the first with an available image. Null
     * when the list is null or empty, count is zero or less, or no item in range has an image.
     */
    public static FeedItem findFirstImageItem(List<FeedItem> items, int count) {
        if (items == null || items.isEmpty()) {
            return null;
        }

        FeedItem imageItem = null;
        Image cover = null;
        int i = 0;
        for (FeedItem item : items) {
            if (i >= count) {
                break;
            }
            cover = item.getAvailableImage();
            if (cover != null) {
                imageItem = item;
                break;
            }
            i++;
        }
        return imageItem;
    }

    /**
     * Scores items in order and keeps the highest; ties keep the earlier item. Groups are opened
     * and their children scored, and index counts each scored item, so a group of three uses three
     * of the itemCount slots. The best score starts at -2, so hidden items never win, while
     * ineligible items (-1) can still win when nothing better is found.
     */
    public static FeedItem pickBestCoverItem(List<FeedItem> coverCandidates, int itemCount) {
        if (coverCandidates == null || coverCandidates.isEmpty()) {
            return null;
        }

        FeedItem bestCoverItem = null;
        int bestCoverScore = -2;
        int index = 0;
        for (FeedItem candidate : coverCandidates) {
            if (index >= itemCount) {
                break;
            }
            if (candidate.isGroup()) {
                for (FeedItem item : candidate.getItems()) {
                    if (index >= itemCount) {
                        break;
                    }
                    int candidateScore = scoreCoverItem(item, index, itemCount);
                    if (candidateScore > bestCoverScore) {
                        bestCoverScore = candidateScore;
                        bestCoverItem = item;
                    }
                    index++;
                }
            } else {
                int candidateScore = scoreCoverItem(candidate, index, itemCount);
                if (candidateScore > bestCoverScore) {
                    bestCoverScore = candidateScore;
                    bestCoverItem = candidate;
                }
                index++;
            }
        }
        // If every scored item was hidden, or no item was scored at all, the first candidate is
        // returned, which may itself be a group.
        return bestCoverItem == null ? coverCandidates.get(0) : bestCoverItem;
    }

    /**
     * Scores: -2 hidden by the user, -1 not eligible, 0 for the first eligible item, and for later
     * ones the image's pixel count capped at the screen area. On a 1080 by 1920 screen the cap is
     * 2,073,600, so any later eligible image with a positive pixel count outranks index 0.
     */
    private static int scoreCoverItem(FeedItem item, int index, int itemsToCheck) {
        if (FlipboardManager.getInstance().getUser().isItemHidden(item)) {
            return -2;
        }
        if (!isCoverEligible(item)) {
            return -1;
        }
        if (index == 0) {
            return 0;
        }
        int maxPixels = DisplayUtil.getScreenHeight() * DisplayUtil.getScreenWidth();
        Image coverImage = item.getAvailableImage();
        return Math.min(maxPixels, coverImage.getNumPixels()) * (1 - index / itemsToCheck);
    }

    /**
     * Rejects items flagged off-cover, marked NSFW, not allowed on covers, without an image, with
     * a graphic image, with an image that must not be cropped, or posts with no title. Because the
     * image is checked here, scoreCoverItem can read it without a null check.
     */
    private static boolean isCoverEligible(FeedItem item) {
        if (item.getHideOnCover()) {
            return false;
        }
        if (item.getNsfw() > 0) {
            return false;
        }
        if (!item.canShowOnCover()) {
            return false;
        }
        Image cover = item.getAvailableImage();
        if (cover == null) {
            return false;
        }
        if (cover.isGraphic()) {
            return false;
        }
        if (cover.noCrop()) {
            return false;
        }
        if (item.isPost() && TextUtils.isEmpty(item.getTitle())) {
            return false;
        }

        return true;
    }

    /**
     * Empty bitmaps give null. Radii above 25 take the downscale path in blurWithRenderScript
     * instead of a direct blur.
     */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, int blurRadius) {
        if (bitmap.getWidth() < 1 || bitmap.getHeight() < 1) {
            return null;
        }
        final boolean hardwareBlur = blurRadius > 25; // The RenderScript blur supports a radius of at most 25
        return blurWithRenderScript(context, bitmap, blurRadius, hardwareBlur);
    }

    /**
     * Radii above 25 first shrink the bitmap by 25/radius and then blur at 25, so a radius of 50
     * halves each side and blurs the half-size copy. The blurred pixels are copied back into the
     * bitmap being worked on, which on the direct path is the bitmap passed in.
     */
    private static Bitmap blurWithRenderScript(Context context, Bitmap bitmap, int blurRadius, boolean hardwareBlur) {
        if (hardwareBlur) {
            int scaledToWidth = bitmap.getWidth();
            int scaledToHeight = bitmap.getHeight();
            bitmap = scaleBitmap(bitmap, scaledToWidth, scaledToHeight, blurRadius);
            if (bitmap == null) {
                return null;
            }
            blurRadius = 25;
        }
        // Each call creates and then destroys its own RenderScript context, allocations and
        // script, so nothing is kept between calls.
        RenderScript rs = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(
                rs,
                bitmap,
                Allocation.MipmapControl.MIPMAP_NONE,
                Allocation.USAGE_SCRIPT);
        Allocation output = Allocation.createTyped(rs, input.getType());
        ScriptIntrinsicBlur script;
        script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setRadius(blurRadius);
        script.setInput(input);
        script.forEach(output);
        output.copyTo(bitmap);
        rs.destroy();
        input.destroy();
        output.destroy();
        script.destroy();

        return bitmap;
    }

    /**
     * Example: a 400 by 300 bitmap with radius 100 has scale 0.25 and becomes 100 by 75. Returns
     * null when a side would round down below 1 or scaling throws.
     */
    private static Bitmap scaleBitmap(Bitmap bitmapImg, int scaledToWidth, int scaledToHeight,
                                      int blurRadius) {
        float scale = 25f / blurRadius;
        scaledToWidth = (int) (scaledToWidth * scale);
        scaledToHeight = (int) (scaledToHeight * scale);
        if (scaledToWidth < 1 || scaledToHeight < 1) {
            return null;
        }
        try {
            return Bitmap.createScaledBitmap(bitmapImg, scaledToWidth, scaledToHeight, true);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Holds up to ten gradient drawables keyed by a hash of color, size and gravity; a cached
     * drawable is shared by every view that asks for the same key.
     */
    private static final LruCache<Integer, Drawable> drawableCache = new LruCache<>(10);

    /**
     * Builds a gradient from transparent to the given color, with alpha following the cube of the
     * position so it stays faint and rises late. With pixels 4 and full alpha 255 the stops have
     * alpha 0, 9, 75 and 255. The opaque end faces the gravity side: START puts the color at the
     * left edge, TOP at the top.
     */
    public static Drawable getGradientBackground(final int color, int pixels, int gravity) {
        final int key = HashUtils.hash(color, pixels, gravity);
        Drawable cached = drawableCache.get(key);
        if (cached != null) {
            return cached;
        } else {
            // At least two stops are needed, and this also keeps pixels - 1 above zero in the
            // division below.
            pixels = Math.max(pixels, 2);
            PaintDrawable drawable = new PaintDrawable();
            drawable.setShape(new RectShape());
            final int[] gradientColors = new int[pixels];
            final int r = Color.red(color);
            final int g = Color.green(color);
            final int b = Color.blue(color);
            final int a = Color.alpha(color);
            for (int i = 0; i < pixels; i++) {
                float p = i / (float) (pixels - 1);
                float alpha = Util.clamp(0f, 1f, (float) Math.pow(p, 3));
                gradientColors[i] = Color.argb((int) (a * alpha), r, g, b);
            }
            final float left;
            final float top;
            final float right;
            final float bottom;
            // Start and end are fractions of the size, resolved in the shader factory, so the same
            // drawable fits any bounds. An axis with no matching gravity gets 0 at both ends and
            // has no gradient along it.
            switch (gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) {
                case Gravity.START:
                    left = 1f;
                    right = 0f;
                    break;
                case Gravity.END:
                    left = 0f;
                    right = 1f;
                    break;
                default:
                    left = right = 0f;
                    break;
            }
            switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.TOP:
                    top = 1f;
                    bottom = 0f;
                    break;
                case Gravity.BOTTOM:
                    top = 0f;
                    bottom = 1f;
                    break;
                default:
                    top = bottom = 0f;
                    break;
            }
            drawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    return new LinearGradient(
                            left * width,
                            top * height,
                            right * width,
                            bottom * height,
                            gradientColors,
                            null,
                            Shader.TileMode.CLAMP);
                }
            });
            drawableCache.put(key, drawable);
            return drawable;
        }
    }

    private static final int[] avatarColors = {
            Color.argb(255, 225, 22, 25),  // red
            Color.argb(255, 16, 110, 182), // blue
            Color.argb(255, 13, 116, 43),  // green
            Color.argb(255, 253, 111, 45), // orange
            Color.argb(255, 159, 194, 68), // lime
            Color.argb(255, 134, 10, 96),  // purple
    };

    /**
     * The same hash always maps to the same color. Example: hash 7 gives 7 % 6 = 1, blue.
     */
    private static int pickAvatarColor(int hashCode) {
        return avatarColors[Math.abs(hashCode) % avatarColors.length];
    }

    /**
     * Returns linked reason text unless the reason's first section link is the section on screen.
     * The reason needs at least one section link, as the first is read unchecked; null reason text
     * falls back to that link's referring text.
     */
    public static CharSequence buildReasonText(FeedItem item, Section section, String usageType, boolean boldCopyright) {
        if (item.hasReason()) {
            String reason = item.getReason().getText();
            FeedSectionLink reasonLink = item.getReason().getSectionLinks().get(0);
            if (!section.matchesLink(reasonLink)) {
                    return LinkTextUtils.linkifyTextWithTheme(reason == null ? reasonLink.referringText : reason,
                            Collections.singletonList(reasonLink), section, item.getFlintAd(), usageType, boldCopyright, null);
            }
        }
        return null;
    }

    /**
     * Only items from the "flipboard" service with a magazine link get this text. It is hidden
     * when the link is the current section, unless isLinked is set, which also chooses the plain
     * linkify call over the themed one.
     */
    public static CharSequence buildMagazineAttribution(FeedItem item, Section section, String usageType, int maxLines, boolean skipFontSizing, boolean isLinked) {
        if (item.getService() != null && item.getService().equals("flipboard")) {
            FeedSectionLink magazineSectionLink = item.getMagazineSectionLink();
            if (magazineSectionLink != null && (!section.matchesLink(magazineSectionLink) || isLinked)) {
                String attribution = magazineSectionLink.title;
                if (isLinked) {
                    return LinkTextUtils.linkifyString(attribution, Collections.singletonList(magazineSectionLink), section, item.getFlintAd(), usageType, maxLines, null);
                } else {
                    return LinkTextUtils.linkifyTextWithTheme(attribution, Collections.singletonList(magazineSectionLink), section, item.getFlintAd(), usageType, skipFontSizing, null);
                }
            }
        }
        return null;
    }

    /**
     * An image URL wins; otherwise a named service other than "flipboard" supplies its 64px opaque
     * icon URL. Null when neither applies.
     */
    public static String getCoverImageUrl(Image coverImage, String coverServiceName) {
        String coverUrl = coverImage != null ? coverImage.getImage() : null;
        if (coverUrl == null && coverServiceName != null && !coverServiceName.equals("flipboard")) {
            coverUrl = FlipboardManager.getInstance().findService(coverServiceName).icon64OpaqueURL;
        }
        return coverUrl;
    }

    /**
     * Empty names get the default avatar. Others get the upper-cased first character on a color
     * picked from the name's hash, with corner radius half the size, which makes a square avatar
     * round.
     */
    public static Drawable getAvatarDrawable(Context context, String displayName, int imageSize) {
        Drawable drawable = null;
        if (TextUtils.isEmpty(displayName)) {
            drawable = ContextCompat.getDrawable(context, Resources2.DrawableRes.avatar_default);
        } else {
            int color = pickAvatarColor(displayName.hashCode());
            TextDrawable.IConfigBuilder builder = TextDrawable.builder().beginConfig().width(imageSize).height(imageSize).useFont(FlipboardManager.getInstance().getMedium());
            drawable = builder.endConfig().buildRoundRect(String.valueOf(Character.toUpperCase(displayName.charAt(0))), color, (imageSize / 2));
        }
        return drawable;
    }

    /**
     * Uses sectionListWidth as the target width and passes -1 as the height.
     */
    public static void loadAvatar(Context context, String displayName, String photoUrl, FLMediaView targetView, int imageSize, int sectionListWidth) {
        loadAvatarImage(context, displayName, photoUrl, targetView, imageSize, sectionListWidth, -1);
    }

    public static void loadAvatarImage(
            final Context context,
            final String displayName,
            final String photoUrl,
            FLMediaView targetView,
            int imageSize,
            int imageWidth,
            int imageHeight) {
        // The letter avatar is built first so it serves both as the final image when there is no
        // URL and as the placeholder while the URL loads.
        Drawable defaultAvatar = getAvatarDrawable(context, displayName, imageSize);
        if (TextUtils.isEmpty(photoUrl)) {
            targetView.setDrawable(defaultAvatar);
        } else {
            ImageLoader.with(context).load(photoUrl).placeholder(defaultAvatar).resize(imageWidth, imageHeight).into(targetView);
        }
    }

    /**
     * Picks one of four texts by which of user and magazine titles are present; the source domain
     * fills in for a missing user. Both links are passed to linkify in every case so any name
     * found in the text can be linked.
     */
    public static CharSequence buildSocialCardAttribution(Context context, FeedItem coverItem) {
        if (coverItem == null) {
            return null;
        }

        FeedSectionLink userLink = coverItem.getAuthorSectionLink();
        FeedSectionLink magazineLink = coverItem.getMagazineSectionLink();
        List<FeedSectionLink> links = new ArrayList<>();
        if (userLink != null) {
            links.add(userLink);
        }
        if (magazineLink != null) {
            links.add(magazineLink);
        }

        String userName = userLink == null ? null : userLink.title;
        String magazineName = magazineLink == null ? null : magazineLink.title;
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(magazineName)) {
            String attributionText = String.format(context.getResources().getString(Resources2.StringRes.flipped_by_user_in_magazine_format),
                    userName, magazineName);
            return LinkTextUtils.linkifyText(attributionText, links, null, null, "social_card");
        } else if (!TextUtils.isEmpty(userName) && TextUtils.isEmpty(magazineName)) {
            return LinkTextUtils.linkifyText(userName, links, null, null, "social_card");
        } else if (TextUtils.isEmpty(userName) && !TextUtils.isEmpty(magazineName)) {
            String attributionText = String.format(context.getResources().getString(Resources2.StringRes.flipped_by_user_in_magazine_format),
                    coverItem.getSourceDomain(), magazineName);
            return LinkTextUtils.linkifyText(attributionText, links, null, null, "social_card");
        } else {
            return LinkTextUtils.linkifyText(coverItem.getSourceDomain(), links, null, null, "social_card");
        }
    }

    /**
     * Returns null for counts of zero or less; 1 uses the singular template, larger counts the
     * plural, each filled with the count.
     */
    public static String getPluralString(Resources resources, int count, int singularResId, int pluralResId) {
        String strVal = null;
        if (count > 0) {
            String template = (count == 1) ? resources.getString(singularResId) : resources.getString(pluralResId);
            strVal = Format.format(template, count);
        }
        return strVal;
    }

    /**
     * The singular text is chosen by the raw count, while the plural text shows the metric's
     * display value.
     */
    public static String getFollowerPlaceholder(Context context, Metric followersMetric) {
        if (followersMetric.getRaw() == 1) {
            return context.getString(Resources2.StringRes.follower_header_view_placeholder_singular);
        } else {
            String countString = context.getString(Resources2.StringRes.follower_header_view_placeholder_format);
            return Format.format(countString, followersMetric.getValue());
        }
    }

    /**
     * Below 1,000 the plain number is returned; up to 99,999 it gets locale grouping, such as
     * "12,345". From 100,000 it is abbreviated to at most one decimal: 150000 gives exp 1 and
     * "150k", 2500000 gives exp 2 and "2.5M". The suffix index is capped at six, so the largest
     * longs end in "E".
     */
    public static String formatCount(long value) {
        double absValue = Math.abs(value);
        if (absValue < 1000) {
            return Long.toString(value);
        } else if (absValue < 100000) {
            return String.format(Locale.getDefault(), "%,d", value);
        } else {
            NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
            numberFormat.setRoundingMode(RoundingMode.HALF_EVEN);
            numberFormat.setMinimumFractionDigits(0);
            numberFormat.setMaximumFractionDigits(1);
            // The base-1000 logarithm, truncated, picks the suffix; the absolute value keeps
            // negatives such as -150000 working, giving "-150k".
            int exp = (int) (Math.log(absValue) / Math.log(1000));
            int absExpLevel = Math.min(abbreviationSuffixes.length, exp);
            return Format.format("%s%s",
                    numberFormat.format(value / Math.pow(1000, absExpLevel)), abbreviationSuffixes[absExpLevel - 1]);
        }
    }

    private static final char[] abbreviationSuffixes = new char[]{'k', 'M', 'G', 'T', 'P', 'E'};
}
