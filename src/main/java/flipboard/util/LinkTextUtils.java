/*
 * Builds styled, clickable text for article descriptions and author names, and helps TextViews fit
 * that text and react to taps on it. linkifyText, linkifyTextWithTheme and linkifyString all
 * funnel into linkifySpannable. That method adds coloured URL spans and section link spans that
 * open a section when tapped. setLinkTouchListener and enableLinkMovement make those spans respond
 * to touches. The remaining helpers measure, shrink or ellipsize text and append spans to
 * builders.
 */
package flipboard.util;

import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.method.TransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.NamedPageKind;
import flipboard.gui.FLTextView;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.resources.Resources2;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.DisplayUtil;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class LinkTextUtils {

    public static CharSequence buildAuthorText(FeedItem item, Section section, String nav) {
        FeedSectionLink authorSectionLink = item.getAuthorSectionLink();
        // The author name is linked only when the current section's remote id is not part of the
        // link's remote id, so a link to the section already shown stays plain.
        if (authorSectionLink != null && !authorSectionLink.remoteid.contains(section.getRemoteId())) {
            return linkifyText(item.getAuthorDisplayName(), Collections.singletonList(authorSectionLink), section, null, nav);
        } else {
            return item.getAuthorDisplayName();
        }
    }

    public static CharSequence linkifyText(String descriptionHtml, List<FeedSectionLink> sectionLinks, Section section, Ad ad, String developerHint) {
        // The default link colour is gray40; a null typeface makes linkifySpannable use the medium
        // font.
        return linkifyString(descriptionHtml, sectionLinks, section, ad, developerHint, ContextCompat.getColor(FlipboardManager.getInstance().getAppContext(), Resources2.ColorRes.gray40), null);
    }

    public static CharSequence linkifyTextWithTheme(String descriptionHtml, List<FeedSectionLink> sectionLinks, Section section, Ad ad, String developerHint, boolean lightTheme, Typeface typeface) {
        // The light theme uses white links, otherwise gray40.
        int colorId = lightTheme ? Resources2.ColorRes.white : Resources2.ColorRes.gray40;
        return linkifyString(descriptionHtml, sectionLinks, section,
                ad, developerHint, ContextCompat.getColor(FlipboardManager.getInstance().getAppContext(), colorId), typeface);
    }

    /**
     * Linkify text by underlining other sections with FLURLSpan.
     *
     * @param text the original, non-linkified, text
     */
    public static CharSequence linkifyString(String text, List<FeedSectionLink> sectionLinks, Section section, Ad ad, String developerHint, int defaultColor, Typeface typeface) {
        // Null text gives an empty string; URLs are always auto-linked on this path.
        if (text == null) {
            return "";
        }
        SpannableString d = new SpannableString(text);
        return linkifySpannable(d, sectionLinks, section, ad, developerHint, defaultColor, true, typeface);
    }

    /**
     * Spans are set on the given SpannableString itself, which is also what is returned, so the
     * caller's object is changed.
     */
    public static CharSequence linkifySpannable(SpannableString spannable, List<FeedSectionLink> sectionLinks, final Section section, final Ad ad, final String developerHint, int defaultColor, boolean autolinkURLs, Typeface typeface) {
        if (spannable == null) {
            return "";
        }
        final FlipboardManager flipboardManager = FlipboardManager.getInstance();
        String text = spannable.toString();
        if (typeface == null) {
            typeface = flipboardManager.getMedium();
        }
        // Each WEB_URL match gets a coloured URL span and the typeface over the same range.
        if (autolinkURLs) {
            Matcher m = Patterns.WEB_URL.matcher(text);
            while (m.find()) {
                String url = m.group();
                spannable.setSpan(new ColoredUrlSpan(url, defaultColor), m.start(), m.end(), 0);
                spannable.setSpan(new TypefaceSpan(typeface), m.start(), m.end(), 0);
            }
        }

        if (sectionLinks != null) {
            for (final FeedSectionLink link : sectionLinks) {
                // referringText is searched first, and title only when referringText is null. Only
                // the first occurrence is linked, and links whose text is absent are skipped. E.g.
                // the title World News in "Top World News stories" links offsets 4 to 14.
                if (link.referringText != null || link.title != null) {
                    int pos = 0;
                    int length = 0;
                    if (link.referringText != null) {
                        pos = text.indexOf(link.referringText);
                        length = link.referringText.length();
                    } else if (link.title != null) {
                        pos = text.indexOf(link.title);
                        length = link.title.length();
                    }
                    if (pos >= 0) {
                        // A linkColor of 0 means the link has no colour of its own, so the default
                        // is used.
                        ColorClickableSpan linkSpan = new ColorClickableSpan(link.linkColor != 0 ? link.linkColor : defaultColor) {
                            @Override
                            public void onClick(final View view) {
                                // Taps do nothing while the alternate flow is active.
                                if (flipboardManager.getHasAlternateFlow()) {
                                    return;
                                }
                                FlipboardActivity flipboardActivity = (FlipboardActivity) DisplayUtil.getActivity(view.getContext());
                                // In briefing with a pending account, login runs first, and the
                                // same click is replayed only if authentication succeeds.
                                if (FlipboardManager.getInstance().getInBriefing() && AccountHelper.hasPendingAccount()) {
                                    AccountLoginActivity.launchForNavResult(
                                            flipboardActivity,
                                            developerHint,
                                            new NamedPageKind(link.title),
                                            new Function1<Boolean, Unit>() {
                                                @Override
                                                public Unit invoke(Boolean authenticated) {
                                                    // On "success", try again.
                                                    if (authenticated) {
                                                        onClick(view);
                                                    }
                                                    return Unit.INSTANCE;
                                                }
                                            }
                                    );
                                    return;
                                }
                                SectionLauncher.forSectionLink(link, ad, section).openSection(flipboardActivity, developerHint);
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                // Only the colour is set, so ClickableSpan's default underline is
                                // not drawn.
                                ds.setColor(getColor());
                            }
                        };

                        spannable.setSpan(linkSpan, pos, pos + length, 0);
                        spannable.setSpan(new TypefaceSpan(typeface), pos, pos + length, 0);
                    }
                }
            }
        }

        return spannable;
    }

    /**
     * Ellipsizes the text after the given number of lines.
     */
    public static void ellipsizeAfterLines(TextView textView, int maxLines) {
        CharSequence charSequence = textView.getText();
        // Only SpannedString text is trimmed, and only when the layout shows more than maxLines
        // lines; this needs a laid-out view.
        if (charSequence instanceof SpannedString) {
            SpannedString spannedString = (SpannedString) charSequence;
            if (textView.getLineCount() > maxLines) {
                CharSequence subSequence = spannedString.subSequence(0, textView.getLayout().getLineVisibleEnd(maxLines - 1) - 3);
                String ellipsizedText = subSequence + "\u2026";
                textView.setText(ellipsizedText);
            }
        }
    }

    public static void setLinkTouchListener(TextView textView) {
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                // The view must be an FLTextView.
                FLTextView widget = (FLTextView) v;
                CharSequence text = widget.getText();
                Spannable buffer = Spannable.Factory.getInstance().newSpannable(text);

                boolean consumed = false;
                int action = (event.getAction());
                // A DOWN over a link is consumed so the UP follows it; only the UP fires the
                // click.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    try {
                        // Touch coordinates become layout coordinates by removing padding and
                        // adding scroll.
                        x -= widget.getTotalPaddingLeft();
                        y -= widget.getTotalPaddingTop();
                    } catch (Exception e) {
                        CrashReporter.reportException(e, null);
                    }

                    x += widget.getScrollX();
                    y += widget.getScrollY();

                    Layout layout = widget.getLayout();
                    if (layout != null) {
                        int line = layout.getLineForVertical(y);
                        int off = layout.getOffsetForHorizontal(line, x);

                        // These are the clickable spans at the touched offset; the first one found
                        // is clicked.
                        ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                        if (link.length != 0) {
                            if (action == MotionEvent.ACTION_UP) {
                                link[0].onClick(widget);
                            }
                            consumed = true;
                        }
                    }
                }
                return consumed;
            }
        });
    }

    /**
     * Estimates characters per line as width times padding divided by line height, then rounds the
     * line count up. E.g. width 1000, padding 0.8 and line height 20 give 40 characters per line.
     * 100 characters then need 3 lines, which are 3 × (20 + 4) = 72 px high with spacing 4.
     */
    public static boolean fitsInLines(double storyPadding, int deviceWidth, int deviceHeight, int textLength, int maxLines, int lineHeight, float lineSpacing) {
        int lineWidth = (int) (deviceWidth * storyPadding / lineHeight);
        int lines = (int) Math.ceil((float) textLength / lineWidth);
        if (lines > maxLines) {
            return false;
        }

        float totalHeight = lines * (lineHeight + lineSpacing);
        if (totalHeight > deviceHeight) {
            return false;
        }

        return true;
    }

    public static float measureTextWidth(TextView textView, CharSequence text) {
        if (text == null) {
            return 0;
        }

        CharSequence adjustedTitle = text;
        TransformationMethod transformationMethod = textView.getTransformationMethod();
        if (transformationMethod != null) {
            // The view's transformation is applied first, so the width matches what is displayed.
            adjustedTitle = transformationMethod.getTransformation(adjustedTitle, textView);
        }
        return textView.getPaint().measureText(adjustedTitle.toString());
    }

    /**
     * Shrink title if larger than bounds
     */
    public static void shrinkTextToFit(TextView textView, String text, int bounds, int minimumSize, float enlargeSizeSteps) {
        // Steps the size down by enlargeSizeSteps, recursing until the text fits or the minimum is
        // reached. E.g. 40 px, steps 4, minimum 30: 36, 32, then 30 and stop, even if the text is
        // still too wide.
        if (textView.getPaint().measureText(text) > bounds) {
            float textSize = textView.getTextSize();
            float newTextSize = Math.max(minimumSize, textSize - enlargeSizeSteps);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
            if (newTextSize > minimumSize) {
                shrinkTextToFit(textView, text, bounds, minimumSize, enlargeSizeSteps);
            }
        }
    }

    public static void enableLinkMovement(TextView textView) {
        MovementMethod m = textView.getMovementMethod();
        // Left unchanged when a LinkMovementMethod is already set or when links aren't clickable.
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            if (textView.getLinksClickable()) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Lets a span's colour be changed after it has been created.
     */
    public static interface ColorTarget {
        public void setColor(int color);
    }

    public static class ColoredUrlSpan extends URLSpan implements ColorTarget {
        public ColoredUrlSpan(String url, int color) {
            super(url);
            this.color = color;
        }

        @Override
        public String getURL() {
            String url = super.getURL();
            Uri uri = Uri.parse(url);
            if (TextUtils.isEmpty(uri.getScheme())) {
                url = "https://" + url;
            }
            return url;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Colour only; no underline is drawn.
            ds.setColor(color);
        }

        @Override
        public void setColor(int color) {
            this.color = color;
        }

        private int color;
    }

    public static abstract class ColorClickableSpan extends ClickableSpan implements ColorTarget {
        public ColorClickableSpan(int color) {
            this.color = color;
        }

        @Override
        public void setColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }

        private int color;
    }

    /**
     * INCLUSIVE_EXCLUSIVE means text inserted at the span's start joins it, while text appended
     * after it doesn't.
     */
    public static SpannableStringBuilder appendSpan(SpannableStringBuilder b, String s, ClickableSpan span) {
        int start = b.length();
        b.append(s);
        b.setSpan(span, start, start + s.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return b;
    }

    public static SpannableStringBuilder appendTypefaceText(SpannableStringBuilder b, String s, Typeface typeface) {
        int start = b.length();
        b.append(s);
        b.setSpan(new TypefaceSpan(typeface), start, start + s.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return b;
    }

    public static SpannableStringBuilder appendColoredText(SpannableStringBuilder b, String s, int color) {
        int start = b.length();
        b.append(s);
        b.setSpan(new ForegroundColorSpan(color), start, start + s.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return b;
    }

    public static SpannableStringBuilder applyTypefaceStyle(SpannableStringBuilder b, String s, Typeface typeface) {
        // Only the first occurrence is styled, with the typeface's style (bold, italic) rather
        // than the font itself; absent text leaves b unchanged.
        final int s1 = b.toString().indexOf(s);
        if (s1 != -1) {
            b.setSpan(new StyleSpan(typeface.getStyle()), s1, s1 + s.length(), 0);
        }
        return b;
    }
}
