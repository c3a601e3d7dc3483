/*
 * Lays out and draws plain text with its own line breaker, working from Paint glyph widths.
 * Setters for text, size, line limits or the exclusion block mark the cached layout stale.
 * onMeasure and onDraw both reach formatText, which first packs the text into the shared chars
 * buffer and fills the static glyph width table. It then turns the text into TextSegment runs that
 * carry an index range, an x offset and a baseline, plus fixed segments for ellipses and hyphens.
 * onDraw paints those segments in list order, so chars must not change between formatting and
 * drawing.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import flipboard.resources.Resources2;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.Util;
import flipboard.toolbox.listeners.Predicate;
import flipboard.util.Log;
import flipboard.util.ShareHelper;

import java.util.ArrayList;
import java.util.List;

public class FLStaticTextView extends View implements Predicate, FLTextView2 {
    private static final Log textLog = Log.getLog("text");
    /**
     * Shared by every instance and refilled by each formatText call before it is read; text longer
     * than this table is cut off, because nchars is clamped to its length.
     */
    private static final float[] glyphWidths = new float[8192];

    /**
     * Holds the collapsed text that TextSegment ranges index into; it is reused and only replaced
     * when a longer text arrives.
     */
    char[] chars;
    final Paint paint;
    /**
     * Null means the layout must be rebuilt; formatText reuses it only while it is non-null and
     * the requested size matches layoutWidth and layoutHeight.
     */
    private List<TextSegment> lines;

    private int maxLines;
    private int minLines;
    /**
     * Taken from android:lines; when positive, measureContent derives the height from this count
     * instead of from the laid-out lines.
     */
    private int fixedLines;

    private int lineCount;
    /**
     * Font bottom minus top; lineHeight is this times lineSpacingMultiplier, and onDraw uses the
     * difference between the two to centre glyphs in taller lines.
     */
    private float textHeight;

    /**
     * Size passed to the last formatText, used as the cache key there and in measureContent.
     */
    private int layoutWidth;
    private int layoutHeight;

    private float lineSpacingMultiplier = 1f;
    /**
     * Font leading, added between consecutive baselines and included in getLineHeight.
     */
    public float leading;
    private float lineHeight;
    private int textColor;

    /**
     * Widest laid-out line in pixels, excluding padding; measureContent reports it as the width
     * when the width spec is not exact.
     */
    private float contentWidth;
    private boolean justified;
    /**
     * Forces measureContent to reformat even when the measured size has not changed; set by text
     * and exclusion changes.
     */
    private boolean layoutDirty;
    /**
     * Zero means the space, dash and ellipsis widths must be measured again with the current
     * paint; typeface and size setters reset it.
     */
    private float spaceWidth;
    private float dashWidth;
    private float ellipsisWidth;
    private CharSequence text;
    boolean rtl;
    /**
     * Left edge and vertical extent of the corner block that lines must avoid, read with blockType
     * on every line in formatText.
     */
    private int exclusionLeft;
    private int exclusionBottom;
    private BlockType blockType;

    private static final Log measureLog = Log.getLog("measure");

    /**
     * Counter and total time are only updated when the measure log is enabled.
     */
    private int measureCount;
    private long measureNanos;

    public FLStaticTextView(Context context) {
        this(context, null);
    }

    public FLStaticTextView(Context context, AttributeSet attrs) {
        this(context, attrs, Resources2.style.FLStaticTextView);
    }

    public FLStaticTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources.Theme theme = context.getTheme();
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.text = "";
        DisplayUtil.setupPaint(context, this.paint);
        String fontWeight = null;
        int textSize = 14;
        float shadowDx = 0.0F, shadowDy = 0.0F, shadowRadius = 2;
        int shadowColor = 0;
        int lines = 0, minLines = 0, maxLines = 0;
        int textColor = 0xff000000;
        // With a nonzero defStyle, the default style resource id is passed in the defStyleAttr
        // slot and defStyle is passed as the style resource; with zero, no style attribute is used
        // and the default style resource applies.
        int n = defStyle != 0 ? Resources2.style.FLStaticTextView : defStyle;
        int n2 = defStyle != 0 ? defStyle : Resources2.style.FLStaticTextView;
        TypedArray tarray = theme.obtainStyledAttributes(attrs, Resources2.styleable.FLStaticTextView, n, n2);
        int count = tarray.getIndexCount();
        // Only attributes actually present are visited, so the local defaults above stand for
        // anything missing.
        for (int i = 0; i < count; i++) {
            int attr = tarray.getIndex(i);
            if (attr == Resources2.styleable.FLStaticTextView_android_lines) {
                lines = tarray.getInt(attr, 0);
            } else if (attr == Resources2.styleable.FLStaticTextView_android_maxLines) {
                maxLines = tarray.getInt(attr, 0);
            } else if (attr == Resources2.styleable.FLStaticTextView_android_minLines) {
                minLines = tarray.getInt(attr, 0);
            } else if (attr == Resources2.styleable.FLStaticTextView_android_text) {
                // Assigns the field directly; lines is still null here, so the first formatText
                // lays this text out without a dirty flag.
                text = tarray.getText(attr);
                setContentDescription(text);
            } else if (attr == Resources2.styleable.FLStaticTextView_android_textSize) {
                textSize = tarray.getDimensionPixelSize(attr, textSize);
            } else if (attr == Resources2.styleable.FLStaticTextView_fontweight) {
                fontWeight = tarray.getString(Resources2.styleable.FLStaticTextView_fontweight);
            } else if (attr == Resources2.styleable.FLStaticTextView_justification) {
                String align = tarray.getString(Resources2.styleable.FLStaticTextView_justification);
                // Only the value "full" turns justification on; any other value leaves it off.
                if ("full".equals(align)) {
                    justified = true;
                }
            } else if (attr == Resources2.styleable.FLStaticTextView_android_lineSpacingMultiplier) {
                lineSpacingMultiplier = tarray.getFloat(attr, 1);
            } else if (attr == Resources2.styleable.FLStaticTextView_android_textColor) {
                textColor = tarray.getInt(attr, 0);
            } else if (attr == Resources2.styleable.FLStaticTextView_android_shadowColor) {
                shadowColor = tarray.getInt(attr, 0);
            } else if (attr == Resources2.styleable.FLStaticTextView_android_shadowDx) {
                shadowDx = tarray.getFloat(attr, 0);
            } else if (attr == Resources2.styleable.FLStaticTextView_android_shadowDy) {
                shadowDy = tarray.getFloat(attr, 0);
            } else if (attr == Resources2.styleable.FLStaticTextView_android_shadowRadius) {
                shadowRadius = tarray.getFloat(attr, 0);
            } else if (attr == Resources2.styleable.FLStaticTextView_textAlignment) {
                int align = tarray.getInt(Resources2.styleable.FLStaticTextView_textAlignment, 0);
                // 0 forces left-to-right, 1 forces right-to-left, 2 follows ShareHelper; other
                // values leave rtl unchanged.
                switch (align) {
                    case 0:
                        setRtlAlignment(false);
                        break;
                    case 1:
                        setRtlAlignment(true);
                        break;
                    case 2:
                        setRtlAlignment(ShareHelper.isRtlLayoutActiveForCompose());
                        break;
                }
            }
        }
        tarray.recycle();

        // With no fontweight attribute, the raw android:textStyle flag value is checked, and bold
        // (0x1) or bold plus italic (0x3) picks the bold weight.
        if (fontWeight == null) {
            fontWeight = "normal";
            if (attrs != null) {
                String textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                if (textStyle != null && (textStyle.equals("0x1") || textStyle.equals("0x3"))) {
                    fontWeight = "bold";
                }
            }
        }

        fixedLines = lines;
        this.maxLines = maxLines;
        this.minLines = minLines;
        this.textSize = textSize;
        // The layout editor has no FlipboardManager, so the default paint typeface is kept there.
        if (!isInEditMode()) {
            Typeface typeface = FlipboardManager.getInstance().getTypeface(fontWeight);
            paint.setTypeface(typeface);
        }
        paint.setTextSize(textSize);
        setTextColor(textColor);
        // A shadow is only installed for a nonzero colour; otherwise the radius and offsets read
        // above are ignored.
        if (shadowColor != 0) {
            paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        }
    }

    public void setText(int resId) {
        Context context = getContext();
        setText(context.getString(resId));
    }

    @Override
    public void setText(CharSequence text) {
        setTextInternal(text, null);
    }

    /**
     * Null becomes the empty string, and text equal to the current text returns early, so no
     * relayout or redraw happens.
     */
    public void setTextInternal(CharSequence text, String authorLocale) {
        ensureInitialized();
        if (text == null) {
            text = "";
        }
        if (text.equals(this.text)) {
            return;
        }

        setContentDescription(text);
        this.text = text;
        // Clearing lines and setting layoutDirty makes both the measure pass and the next
        // formatText rebuild the segments.
        this.lines = null;
        layoutDirty = true;
        invalidate();
        requestLayout();

        // Don't justify RTL text
        rtl = ShareHelper.getTextDirection(authorLocale) == 1;
        // Justification is only ever switched on in the constructor, so once RTL text turns it off
        // it stays off for later LTR text.
        if (rtl) {
            justified = false;
        }
    }

    public void setTypeface(Typeface tf) {
        ensureInitialized();
        paint.setTypeface(tf);
        // Zeroing spaceWidth makes the next formatText re-measure the space, dash and ellipsis
        // widths with the new typeface.
        spaceWidth = 0;
    }

    @Override
    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setTextColorResource(int res) {
        int color = android.support.v4.content.ContextCompat.getColor(getContext(), res);
        setTextColor(color);
    }

    public CharSequence getText() {
        return text;
    }

    @Override
    public void setTextSize(int unit, int size) {
        ensureInitialized();
        // The paint receives the size converted to pixels, but textSize keeps the unconverted
        // number, so getTextSize returns the value in the caller's unit.
        paint.setTextSize(TypedValue.applyDimension(unit, size, getContext().getResources().getDisplayMetrics()));
        spaceWidth = 0;
        textSize = size;
    }

    private int textSize;

    @Override
    public float getTextSize() {
        return textSize;
    }

    public void setMaxLines(int maxLines) {
        // Zeroing the cached size and clearing lines makes the next formatText rebuild instead of
        // reusing the old layout.
        layoutWidth = layoutHeight = 0;
        lines = null;
        this.maxLines = maxLines;
    }

    public void setMinLines(int minLines) { this.minLines = minLines; }

    public int getMaxLines() {
        return maxLines;
    }

    public int getMinLines() {
        return minLines;
    }

    /**
     * Distance between consecutive baselines.
     */
    public float getLineHeight() {
        return lineHeight + leading;
    }

    public int getLineCount() {
        return lineCount;
    }

    public Paint getPaint() {
        return paint;
    }

    /**
     * Reserves a block in the top right or bottom right corner that the text flows around.
     * @param blockType the corner the block sits in
     * @param left the left edge of the block
     * @param bottom the extent of the block from the top or bottom edge
     */
    public void setExclusionArea(BlockType blockType, int left, int bottom) {
        ensureInitialized();
        // Relayout is only triggered when the corner, left edge or extent actually changes;
        // forceLayout marks the view to be measured again in the next layout pass.
        if (left != exclusionLeft || bottom != exclusionBottom || blockType != this.blockType) {
            this.exclusionLeft = left;
            this.exclusionBottom = bottom;
            this.blockType = blockType;
            lines = null;
            layoutDirty = true;
            forceLayout();
        }
    }

    /**
     * Copies text into chars from index 0 and compacts it in place, returning the new length;
     * writing never overtakes reading, because each kept code point is written at o <= i. Example:
     * "  a \t b\r\n" gives "a b\n", length 4: leading spaces are dropped, the tab is a control
     * char, the second space is collapsed and the CR before LF is removed.
     */
    private static int collapseChars(CharSequence text, int start, int end, char[] chars, int maxLines, boolean allowHyphens) {
        // Get raw chars from span buffer
        TextUtils.getChars(text, start, end, chars, 0);

        // Collapse runs of whitespace, removing control
        // characters and other non-renderable characters
        final char CR = '\r';
        final char LF = '\n';
        final char ZWSP = 0x200b;
        final char NBSP = 0xa0;
        final char SHY = 0xad;
        int i = 0, o = 0, lines = 0;
        while (i < end) {
            // Reading whole code points keeps surrogate pairs together; Character.toChars below
            // writes back one or two chars.
            int c = Character.codePointAt(chars, i, end);
            i += Character.charCount(c);
            if (c == CR) {
                // A lone CR becomes LF; a CR followed by LF stays CR and is then dropped as a
                // control character.
                if (i >= end || chars[i] != LF) {
                    c = LF;
                }
            }
            // Printable ASCII and LF pass straight through; other characters that are not spaces,
            // controls or private-use code points also reach the write below.
            if (c == LF || c > ' ' && c < 127) {
                // Always allow these
            } else if (c == SHY) {
                // Soft hyphens are kept only as break hints for formatText, which is told to drop
                // them for single-line text.
                if (allowHyphens) {
                    chars[o++] = (char) c;
                }
                continue;
            } else if (c == ZWSP || c == NBSP) {
                // Always allow
            } else if (Character.isSpaceChar(c)) {
                // Never allow two spaces in a row or leading whitespace
                if (o == 0 || Character.isSpaceChar(chars[o - 1])) {
                    continue;
                }
                // Render all spaces as plain spaces
                c = 0x20;
            } else if (Character.isISOControl(c) || Character.getType(c) == Character.PRIVATE_USE) {
                continue;
            }
            // Each newline counts a line; with maxLines 2 the second newline ends the copy before
            // it is written, leaving at most two lines.
            if (c == LF) {
                lines++;
                if (maxLines > 0 && lines >= maxLines) {
                    break;
                }
                // Remove trailing space preceding newline
                if (o > 0 && chars[o - 1] == ' ') {
                    o--;
                }
            }
            o += Character.toChars(c, chars, o);
        }

        // Remove trailing space
        while (o > 0 && Character.isSpaceChar(chars[o - 1])) {
            o--;
        }

        return o;
    }

    /**
     * Builds the segment list for the given outer size, reusing the previous result when the size
     * matches and lines is non-null. Words are read between separators, soft hyphens and CJK break
     * points, placed on the current line or wrapped, and the last allowed line ends with an
     * ellipsis when text remains.
     */
    private void formatText(int width, int height) {
        ensureInitialized();
        if (lines != null && layoutWidth == width && layoutHeight == height) {
            return;
        }
        textLog.debug("formatText mw=%d/%d, mh=%d/%d", width, layoutWidth, height, layoutHeight);
        Paint.FontMetrics fm = paint.getFontMetrics();
        textHeight = fm.bottom - fm.top;
        lineHeight = textHeight * lineSpacingMultiplier;
        leading = fm.leading;

        layoutWidth = width;
        layoutHeight = height;
        lines = new ArrayList<TextSegment>(10);
        lineCount = 0;
        contentWidth = 0;

        int mw = width - (getPaddingLeft() + getPaddingRight());
        int mh = height - (getPaddingTop() + getPaddingBottom());

        int textLength = text.length();
        // Any of these cases leaves an empty segment list, lineCount 0 and contentWidth 0; a
        // negative maxLines therefore draws nothing.
        if (mw <= 0 || mh < lineHeight || maxLines < 0 || textLength == 0 || minLines > 0 && mh < lineHeight * minLines) {
            return; // No space.
        }

        if (chars == null || chars.length < textLength) {
            chars = new char[textLength];
        }
        // Soft hyphens are only kept when more than one line is allowed.
        int nchars = collapseChars(text, 0, textLength, chars, maxLines, maxLines != 1);
        if (nchars == 0) {
            return;
        }
        nchars = Math.min(nchars, glyphWidths.length);
        paint.getTextWidths(chars, 0, nchars, glyphWidths);
        // The three fixed widths are measured once per font, since spaceWidth stays nonzero until
        // a typeface or size change resets it.
        if (spaceWidth == 0) {
            float[] measures = new float[3];
            paint.getTextWidths(" -\u2026", 0, 3, measures);
            spaceWidth = measures[0];
            dashWidth = measures[1];
            ellipsisWidth = measures[2];
        }

        // Run through each segment of the text
        char[] buf = chars;
        float x = 0;
        // fm.top is negative, so the first baseline sits at the font's top distance below the
        // padding edge.
        float line = -fm.top;
        lineCount = 1;
        // mlc is the number of lines allowed. Example: mh 100, lineHeight 20, leading 2 gives (100
        // - 20) / 22 = 3, plus 1 = 4 lines, taking 20 + 3 * 22 = 86 pixels.
        int mlc = maxLines == 0 ? Integer.MAX_VALUE : maxLines;
        mlc = Math.min(mlc, (int) ((mh - lineHeight) / (lineHeight + leading)) + 1);
        boolean lastLine = lineCount >= mlc;
        float cw, w, sum;
        // nchars is positive here, so buf[0] exists; a char value of 0 serves as end of text,
        // which works because collapseChars removes NUL as a control character.
        char ch = buf[0];
        int i = 0;
        // sol marks the start of a line, lastSegment is the segment later words on the line may
        // extend, numSpaces counts gaps for justification and pendingLine is the index of the
        // line's first segment.
        boolean sol = true;
        TextSegment lastSegment = null;
        int numSpaces = 0;
        int pendingLine = 0;
        while (true) { // format next word
            // The line avoids the block when its top is above the block's extent for TOP_RIGHT, or
            // its baseline offset by fm.top is below mh minus that extent for BOTTOM_RIGHT.
            boolean rx = blockType == BlockType.TOP_RIGHT && line + fm.top < (float) exclusionBottom ||
                    blockType == BlockType.BOTTOM_RIGHT && line - fm.top > (float) (mh - exclusionBottom);
            contentWidth = Math.min(contentWidth, mw);
            // Beside the block, the usable width ends at the block's left edge minus the left
            // padding.
            int currentLineMaxWidth = rx ? exclusionLeft - getPaddingLeft() : mw;
            if (ch == 0) {
                contentWidth = Math.max(contentWidth, x);
                break; // No more text to layout.
            }
            // Skips a single separator left over from the previous word.
            if (ch == ' ' || ch == '\u200b') {
                ch = ++i == nchars ? 0 : buf[i];
            }
            // Read in a word
            int wordSegment = lines.size();
            int ep = i;
            int sp = ep;
            int lw = wordSegment;
            float ws = 0;
            cw = 0;
            float ww2 = 0;
            boolean sp2 = false;
            // Whether the word ended at a separator rather than at a break between characters
            boolean atSeparator = true;
            while (ch != 0 && ch != '\n' && ch != ' ' && ch != '\u200b') {
                // At a soft hyphen that fits with a dash after it, the piece before it becomes its
                // own segment and the hyphen char itself is skipped, both in the range and in the
                // width.
                if (ch == '\u00ad') {
                    float ww1 = x + ws;
                    if (ww1 + cw + dashWidth <= currentLineMaxWidth) {
                        lines.add(new TextSegment(ep, i, ww1, line, cw));
                        ep = i + 1;
                        ws += cw;
                        if (x + ws + dashWidth <= currentLineMaxWidth) {
                            lw = lines.size();
                            ww2 = ws;
                            sp = ep;
                            sp2 = true;
                        }
                        cw = 0;
                        sol = false;
                        lastSegment = null;
                    }
                } else {
                    cw += glyphWidths[i];
                }
                ++i;
                ch = i == nchars ? 0 : buf[i];

                // If a space should be rendered between the current
                // and next characters, break here
                if (ch != 0 && needsSpace(buf[i - 1], ch)) {
                    textLog.debug("needsspace=false, ch='%c', ch=0x%x", ch, (int) ch);
                    atSeparator = false;
                    break;
                }
            }
            // In RTL the run from the last hyphen point is measured with the paint; otherwise the
            // summed glyph width cw is used as is.
            w = measureRun(buf, sp, i - sp, cw);
            if (sol) {
                // If the first word of a line overflows the available
                // space, trim text until it fits
                if (x + ws + w > currentLineMaxWidth) {
                    // Trim characters beyond the edge of the container
                    while (i > ep && x + ws + measureRun(buf, sp, i - sp, cw) > currentLineMaxWidth) {
                        i--;
                        ch = buf[i];
                        cw -= glyphWidths[i];
                    }

                    // On the last allowed line the cut goes further to leave room for an ellipsis,
                    // then layout stops.
                    if (lastLine) {
                        // Trim more text until the ellipsis fits
                        w = measureRun(buf, sp, i - sp, cw);
                        while (i > ep && x + ws + w + ellipsisWidth > currentLineMaxWidth) {
                            i--;
                            cw -= glyphWidths[i];
                            w = measureRun(buf, sp, i - sp, cw);
                        }

                        // Add the part of the word that still fits, if any
                        if (ep < i) {
                            lines.add(new TextSegment(ep, i, x + ws, line, w));
                        }

                        textLog.debug("word ellipsis firstWord=%s, s=%d, i=%d, nchars=%d/%d, text=%s",
                                sol, ep, i, nchars, textLength, text);

                        // RTL text gets no ellipsis segment, only the cut word.
                        if (!rtl)
                            lines.add(new FixedTextSegment("\u2026", x + ws + w, line, ellipsisWidth));

                        contentWidth = Math.max(contentWidth, x + ws + w + ellipsisWidth);
                        break;
                    }

                    // Put the trimmed word on its own line and continue on the next one
                    lines.add(new TextSegment(ep, i, x + ws, line, cw));
                    contentWidth = Math.max(contentWidth, x + ws + cw);
                    line += leading + lineHeight;
                    pendingLine = lines.size();
                    lastLine = ++lineCount >= mlc;
                    x = 0;
                    sol = true;
                    lastSegment = null;
                    numSpaces = 0;
                    continue;
                }
            }
            sum = x + ws + w;
            if (lastLine) {
                // If the last line overflows the available space, replace
                // the word with an ellipsis unless the rest of the text fits
                if (sum + (ch == 0 ? 0 : ellipsisWidth) > currentLineMaxWidth) {
                    textLog.debug("x=%f, ww=%f, cw=%f, ch=0x%x, mw=%f, sum=%f, i=%d, nchars=%d/%d, text=%s",
                            x, ws, w, (int) ch, currentLineMaxWidth, sum, i, nchars, textLength, text);
                    float remainder = ch == 0 ? -1 : currentLineMaxWidth - sum;
                    for (int j = i; j < nchars && remainder >= 0; j++) {
                        remainder -= glyphWidths[j];
                    }
                    textLog.debug("remainder=%f", remainder);
                    if (remainder < 0) {
                        textLog.debug("ellipsis y=%f, lh=%f, mh=%f, lc=%d, ml=%d, x=%f, mw=%f, ew=%f", line, lineHeight, mh, lineCount, maxLines, sum, currentLineMaxWidth, ellipsisWidth);
                        lines.subList(wordSegment, lines.size()).clear();
                        if (!rtl)
                            lines.add(new FixedTextSegment("\u2026", x, line, ellipsisWidth));
                        contentWidth = Math.max(contentWidth, x + ellipsisWidth);
                        if (textLog.isEnabled())
                            checkLayout("ellipsis", currentLineMaxWidth);
                        break;
                    }
                }
            }

            // If the word does not fit on the current line, wrap
            if ((sum > currentLineMaxWidth)) {
                // Drop the segments after the last hyphenation point
                if (wordSegment < lw) {
                    ws = ww2;
                }
                ch = sp == nchars ? 0 : buf[sp];
                // Segments for this word after the recorded break are removed; without a hyphen
                // point lw equals wordSegment, so the whole word goes.
                lines.subList(lw, lines.size()).clear();
                if (sp2) {
                    lines.add(new FixedTextSegment("-", x + ww2, line, dashWidth));
                    ws += dashWidth;
                }
                // If justify text is supported, add space between words
                if (justified && !lastLine && currentLineMaxWidth > spaceWidth * 50) {
                    if (justified && lastSegment != null && lastSegment.endsWithSpace) {
                        // Don't add space to the end of the last word on the line
                        numSpaces--;
                    }
                    float extraSpace = 0;
                    if (numSpaces > 0) {
                        // Example: width 300, text ending at 270 and 5 gaps gives 6 pixels per
                        // gap; with a 4 pixel space that is under 12, so the line is stretched,
                        // otherwise it stays ragged.
                        float delta = currentLineMaxWidth - (x + ws);
                        extraSpace = delta / numSpaces;
                        if (extraSpace < spaceWidth * 3) {
                            // The amount of extra space needed to justify is less than 3 spaces per gap. Stretch.
                            float adjX = 0;
                            // Each segment of the current line is shifted by the extra space of
                            // every gap before it.
                            for (int j = pendingLine; j < lines.size(); j++) {
                                TextSegment seg = lines.get(j);
                                seg.x += adjX;
                                if (seg.endsWithSpace) adjX += extraSpace;
                            }
                            contentWidth = currentLineMaxWidth;
                        }
                    }
                }
                contentWidth = Math.max(contentWidth, x + ws);
                if (lastLine) {
                    break; // Stop laying out now.
                }
                line += leading + lineHeight;
                pendingLine = lines.size();
                lastLine = ++lineCount >= mlc;
                x = 0;
                // Restarts reading at the unplaced part of the word, which now begins the next
                // line.
                i = sp;
                sol = true;
                lastSegment = null;
                numSpaces = 0;
            } else {
                if (ep < i) {
                    // Without justification, a word that continues the line extends the previous
                    // segment's range over the space and the word, so a whole line usually draws
                    // as one run; justified words stay separate so they can be shifted.
                    if (lastSegment != null && !justified) {
                        // Append to the end of the last segment if justify text isn't supported
                        lastSegment.end = i;
                        lastSegment.width = sum - lastSegment.x;
                    } else {
                        lastSegment = new TextSegment(ep, i, x + ws, line, w);
                        lines.add(lastSegment);
                        // Only a real space counts as a gap for justification, not a newline, ZWSP
                        // or CJK break.
                        if (ch == ' ') {
                            lastSegment.endsWithSpace = true;
                            numSpaces++;
                        }
                    }
                }
                x += ws + w;

                // This word ends with a newline
                if (ch == '\n') {
                    contentWidth = Math.max(contentWidth, x + ws);
                    if (lastLine) {
                        break;
                    }
                    line += leading + lineHeight;
                    pendingLine = lines.size();
                    lastLine = ++lineCount >= mlc;
                    // Skips the newline char itself before reading the next line.
                    i++;
                    ch = i == nchars ? 0 : buf[i];
                    x = 0;
                    sol = true;
                    lastSegment = null;
                    numSpaces = 0;
                } else if (ch != 0) { // More text follows on this line.
                    // Space width is added only when a real space follows; ZWSP and break points
                    // between characters join without a gap.
                    if (ch != '\u200b' && atSeparator) {
                        x += spaceWidth;
                    }
                    sol = false;
                }
            }
        }

        if (textLog.isEnabled()) {
            textLog.info("format mw=%f, mh=%f, ml=%d, lc=%d, wl=%f, fc=%d, \"%s\"", mw, mh, maxLines, lineCount, contentWidth, lines.size(), Util.ellipsize(getText().toString(), 65));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Timing is only collected when the measure log is enabled.
        if (!measureLog.isEnabled()) { // Faster common case.
            measureContent(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        measureCount++;
        long nanos = System.nanoTime();
        measureContent(widthMeasureSpec, heightMeasureSpec);
        nanos = System.nanoTime() - nanos;
        measureNanos += nanos;
    }

    private void measureContent(int widthMeasureSpec, int heightMeasureSpec) {
        int sw = MeasureSpec.getSize(widthMeasureSpec);
        int sh = MeasureSpec.getSize(heightMeasureSpec);
        int ww = MeasureSpec.getMode(widthMeasureSpec);
        int hh = MeasureSpec.getMode(heightMeasureSpec);

        // With a fixed line count the height is computed from lines instead of text. Example:
        // lineHeight 20, leading 2, 3 lines gives 20 + 2 * 22 = 64 plus padding; AT_MOST first
        // lowers the count to what fits in the spec.
        if (fixedLines > 0) {
            switch (hh) {
                case MeasureSpec.UNSPECIFIED: {
                    sh = getPaddingTop() + (int) Math.ceil(lineHeight + (fixedLines - 1) * (lineHeight + leading)) + getPaddingBottom();
                    hh = MeasureSpec.EXACTLY;
                    break;

                }
                case MeasureSpec.AT_MOST: {
                    int lines = Math.min(fixedLines, (int) ((sh - getPaddingTop() - getPaddingBottom() - lineHeight) / (lineHeight + leading)) + 1);
                    sh = getPaddingTop() + (int) Math.ceil(lineHeight + (lines - 1) * (lineHeight + leading)) + getPaddingBottom();
                    hh = MeasureSpec.EXACTLY;
                    break;
                }
                default: {
                    // No change
                }
            }
        }


        // With both sizes exact no layout is needed here; onDraw formats at the final size.
        if (ww == MeasureSpec.EXACTLY && hh == MeasureSpec.EXACTLY) {
            setMeasuredDimension(sw, sh);
            return;
        }
        // An unbounded dimension is treated as Integer.MAX_VALUE, so text only wraps at newlines.
        if (ww == MeasureSpec.UNSPECIFIED) {
            sw = Integer.MAX_VALUE;
        }
        if (hh == MeasureSpec.UNSPECIFIED) {
            sh = Integer.MAX_VALUE;
        }

        final int y = sh;
        final int z = sw;
        // Reformats when the height changes or the layout is dirty, or when the width changes to
        // anything other than the width this view reported from contentWidth, so an exact
        // re-measure at the wrap width keeps the current layout.
        if (y != layoutHeight || z != layoutWidth && z != getPaddingLeft() + (int) Math.ceil(contentWidth) + getPaddingRight() || layoutDirty) {
            formatText(sw, sh);
            layoutDirty = false;
        }

        if (ww != MeasureSpec.EXACTLY) {
            sw = getPaddingLeft() + (int) Math.ceil(contentWidth) + getPaddingRight();
        }
        if (hh != MeasureSpec.EXACTLY) {
            // Height of lineCount lines: the first line plus lineHeight and leading for each
            // further line.
            sh = getPaddingTop() + (int) Math.ceil(lineHeight + (lineCount - 1) * (lineHeight + leading)) + getPaddingBottom();
        }

        setMeasuredDimension(Math.max(0, sw), Math.max(0, sh));
    }

    /**
     * Draws debug overlays for padding and the exclusion block when the text log is on, formats at
     * the view's real size (cached if it matches the measure), then paints the segments. RTL
     * translates by the negative right padding because TextSegment.draw positions from getWidth()
     * leftwards. A line spacing multiplier of 1.5 with textHeight 20 gives lineHeight 30, and
     * glyphs move down by 5 to sit in the middle of the line.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (textLog.isEnabled()) {
            Paint p = new Paint();
            p.setColor(0x25e04020);
            canvas.drawRect(0, 0, getWidth(), getHeight(), p);
            p.setColor(0x25f05040);
            canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), p);
            p.setColor(0xff0000ff);
            canvas.drawLine(0, 0, getWidth(), getHeight(), p);
            canvas.drawLine(0, getHeight(), getWidth(), 0, p);
            if (exclusionLeft > 0 || exclusionBottom > 0) {
                p.setColor(0xff8833ee);
                canvas.drawRect(exclusionLeft, 0, getWidth(), exclusionBottom, p);
            }
        }
        formatText(getWidth(), getHeight());
        paint.setColor(textColor);
        if (rtl) {
            canvas.translate(-getPaddingRight(), getPaddingTop());
        } else {
            canvas.translate(getPaddingLeft(), getPaddingTop());
        }
        if (lineSpacingMultiplier != 1f) {
            canvas.translate(0, (lineHeight - textHeight) / 2);
        }
        for (TextSegment textSegment : lines) {
            textSegment.draw(canvas);
        }
    }

    /**
     * Debug check run after ellipsizing: warns for segments past the width, at negative x, or
     * whose stored width differs from the paint's measurement of their text.
     */
    private void checkLayout(String message, int mw) {
        if (lines != null) {
            for (TextSegment segment : lines) {
                if (segment.x + segment.width > mw)
                    Log.MAIN.warn("invalid line width: %f > %f, %s", segment.x + segment.width, mw, segment);
                if (segment.x < 0)
                    Log.MAIN.warn("invalid x position: %s", segment);
                if (segment.width != paint.measureText(segment.getText2()))
                    Log.MAIN.warn("invalid string width: %f != %f, %s", segment.width, paint.measureText(segment.getText2()), segment);
            }
            StringBuilder builder = new StringBuilder();
            for (TextSegment segment : lines) {
                if (builder.length() > 0) builder.append("|");
                builder.append(segment.toString());
            }
        }
    }

    /**
     * RTL runs are measured by the paint and truncated to whole pixels; LTR returns the caller's
     * summed width unchanged.
     */
    private float measureRun(char[] text, int start, int len, float width) {
        return rtl ? (int) paint.measureText(text, start, len) : width;
    }

    /**
     * Only sets direction; layout and drawing pick it up the next time they run, and RTL turns
     * justification off for good.
     */
    public void setRtlAlignment(boolean rtl) {
        this.rtl = rtl;

        // Don't justify RTL text
        if (this.rtl) {
            this.justified = false;
        }
    }

    /**
     * Read by formatText when it computes lineHeight and by onDraw for the vertical glyph offset.
     */
    public void setLineSpacingMultiplier(float lineSpacingMultiplier) {
        this.lineSpacingMultiplier = lineSpacingMultiplier;
    }

    private void ensureInitialized() {

    }

    /**
     * Which right-hand corner holds the exclusion block.
     */
    public enum BlockType {
        TOP_RIGHT,
        BOTTOM_RIGHT,
    }

    /**
     * Returns true when a line may break between c1 and c2 with no space drawn. Closing
     * punctuation as c2 or opening punctuation and currency signs as c1 return false, keeping them
     * attached; a listed closer as c1 returns true. Otherwise a Han ideograph on either side
     * returns true, a change into or out of Hiragana or Katakana Phonetic Extensions returns true,
     * and anything else, such as two Latin letters, returns false. Example: '中' then '。' returns
     * false, so the full stop stays with the ideograph.
     */
    private boolean needsSpace(char c1, char c2) {
	    boolean needsspace = true;
	    switch (c2) {
		case ' ':
		case '!':
		case '%':
		case ')':
		case ',':
		case '.':
		case ':':
		case ';':
		case '>':
		case '?':
		case ']':
		case '}':
		case '\u00a2':
		case '\u00a8':
		case '\u00b0':
		case '\u00b7':
		case '\u00bb':
		case '\u02c7':
		case '\u02c9':
		case '\u2015':
		case '\u2016':
		case '\u2019':
		case '\u201d':
		case '\u201e':
		case '\u201f':
		case '\u2020':
		case '\u2021':
		case '\u203a':
		case '\u2103':
		case '\u2236':
		case '\u3001':
		case '\u3002':
		case '\u3003':
		case '\u3006':
		case '\u3009':
		case '\u300b':
		case '\u300c':
		case '\u300d':
		case '\u300e':
		case '\u300f':
		case '\u3011':
		case '\u3015':
		case '\u3017':
		case '\u3019':
		case '\u301e':
		case '\u301f':
		case '\ufe35':
		case '\ufe39':
		case '\ufe3d':
		case '\ufe3f':
		case '\ufe43':
		case '\ufe58':
		case '\ufe5a':
		case '\ufe5c':
		case '\uff01':
		case '\uff02':
		case '\uff05':
		case '\uff07':
		case '\uff09':
		case '\uff0c':
		case '\uff0e':
		case '\uff1a':
		case '\uff1b':
		case '\uff1f':
		case '\uff3d':
		case '\uff40':
		case '\uff5c':
		case '\uff5d':
		case '\uff5e':
		case '\uff60':
			needsspace = false;
		    break;

		default:
			switch (c1) {
				case '$':
				case '(':
				case '*':
				case ',':
				case '[':
				case '\u00a3':
				case '\u00a5':
				case '\u00ab':
				case '\u00b7':
				case '\u2018':
				case '\u201c':
				case '\u3008':
				case '\u300a':
				case '\u300c':
				case '\u300e':
				case '\u3010':
				case '\u3014':
				case '\u3016':
				case '\u3018':
				case '\u301d':
				case '\ufe57':
				case '\ufe59':
				case '\ufe5b':
				case '\uff04':
				case '\uff08':
				case '\uff0e':
				case '\uff3b':
				case '\uff5b':
				case '\uff5f':
				case '\uffe1':
				case '\uffe5':
					needsspace = false;
			        break;

				default:
					switch (c1) {
						case '-':
						case '\u00b7':
						case '\u3001':
						case '\u3002':
						case '\u3009':
						case '\u300b':
						case '\u3011':
						case '\uff02':
						case '\uff07':
						case '\uff09':
						case '\uff0c':
						case '\uff0e':
						case '\uff1f':
						case '\uff5d':
							needsspace=true;
					        break;

					    default:

							// The range is the CJK Unified Ideographs block, where every boundary
							// may break.
							if ((c1>='\u4e00' && c1<='\u9faf') || (c2>='\u4e00' && c2<='\u9faf')) {
								needsspace=true;
							} else {
								if (c1>='\u3040' && c1<='\u309f') {
									needsspace=(c2<'\u3040' || c2>'\u309f');
								} else if (c2>='\u3040' && c2<='\u309f') {
									needsspace=(c1<'\u3040' || c1>'\u309f');
								} else if (c1>='\u31f0' && c1<='\u31ff') {
									needsspace=(c2<'\u31f0' || c2>'\u31ff');
								} else if (c2>='\u31f0' && c2<='\u31ff') {
									needsspace=(c1<'\u31f0' || c1>'\u31ff');
								} else {
									needsspace=false;
								}
							}
					}
			}
		}

	    return needsspace;
    }

    /**
     * The Predicate returns its input unchanged.
     */
    @Override
    public boolean test(boolean value) {
        return value;
    }

    /**
     * Segment that owns its text, for the ellipsis and the hyphen; it draws at its own x with no
     * RTL mirroring.
     */
    class FixedTextSegment extends TextSegment {
        final String text;

        FixedTextSegment(String text, float x, float y, float width) {
            super(0, text.length(), x, y, width);
            this.text = text;
        }

        @Override
        void draw(Canvas canvas) {
            canvas.drawText(text, x, baseline, paint);
        }

        @Override
        String getText2() {
            return text;
        }

        @Override
        public String toString() {
            return Format.format("%f,%f,%s", x, baseline, text);
        }
    }

    /**
     * A run of chars from start inclusive to end exclusive, with x measured from the content's
     * left edge and the baseline from its top; endsWithSpace marks a justification gap after it.
     */
    class TextSegment {
        int start;
        int end;
        float x;
        float baseline;
        float width;
        boolean endsWithSpace;

        TextSegment(int start, int end, float x, float baseline, float width) {
            this.start = start;
            this.end = end;
            this.x = x;
            this.baseline = baseline;
            this.width = width;
        }

        /**
         * RTL mirrors the run: width is measured again and stored, and the run is drawn width plus
         * x in from the view's right edge, which onDraw's translation shifts left by the right
         * padding.
         */
        void draw(Canvas canvas) {
            if (rtl) {
                width = paint.measureText(new String(chars, start, end - start));
                canvas.drawText(chars, start, end - start, getWidth() - width - x, baseline, paint);
            } else {
                canvas.drawText(chars, start, end - start, x, baseline, paint);
            }
        }

        String getText2() {
            return new String(chars, start, end - start);
        }

        @Override
        public String toString() {
            // A "#," marker appears before the text when the segment ends with a space.
            return Format.format("%d-%d,%f,%f,%f,%s%s", start, end, x, baseline, width, endsWithSpace ? "#," : "", getText2());
        }
    }
}
