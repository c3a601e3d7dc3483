/*
 * A text view that takes its typeface from a fontweight attribute or from textStyle, applies the
 * app font scale, and adds a link touch listener when text with spans is set. setLinkHighlight
 * switches ColorTarget spans between white and a darker link blue.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.util.AttributeSet;

import flipboard.resources.Resources2;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;
import flipboard.util.LinkTextUtils;

public class FLTextView extends android.support.v7.widget.AppCompatTextView implements FLTextView2 {

    public FLTextView(Context context) {
        super(context);
        // The code-only constructor always uses the normal typeface and skips font scaling.
        setTypeface(FlipboardManager.getInstance().getNormal());
    }

    public FLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFontWeight(attrs);
        if (!isInEditMode()) {
            DisplayUtil.applyFontScale(context, getPaint());
        }
    }

    public FLTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFontWeight(attrs);
        if (!isInEditMode()) {
            DisplayUtil.applyFontScale(context, getPaint());
        }
    }

    /**
     * An explicit fontweight wins. Otherwise a textStyle of 0x1 or 0x3 gives bold, and anything
     * else, including no textStyle, gives normal.
     */
    private void applyFontWeight(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, Resources2.Styleable.FLTextView);
        String fontWeight = a.getString(Resources2.Styleable.FLTextView_fontweight);
        a.recycle();
        if (fontWeight == null) {
            String style = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
            if (style != null && (style.equals("0x1") || style.equals("0x3"))) {
                fontWeight = "bold";
            } else {
                fontWeight = "normal";
            }
        }

        if (!isInEditMode()) {
            setTypeface(FlipboardManager.getInstance().getTypeface(fontWeight));
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Any span type counts, not only links; plain strings get no listener here.
        if (text instanceof Spanned) {
            // If there are any spans, set the default link touch listener
            int length = text.length();
            if (((Spanned) text).getSpans(0, length, Object.class).length > 0)
            {
                LinkTextUtils.setLinkTouchListener(this);
            }
        }
        super.setText(text, type);
    }

    public void setLinkHighlight(boolean highlight) {
        int color = ContextCompat.getColor(getContext(), highlight ? Resources2.ColorRes.white : Resources2.ColorRes.text_link_darker_blue);
        CharSequence text = getText();
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            LinkTextUtils.ColorTarget[] objects = spanned.getSpans(0, spanned.length(), LinkTextUtils.ColorTarget.class);
            // The view is redrawn only when some span was recoloured; postInvalidate also works
            // off the UI thread.
            if (objects.length != 0) {
                for (LinkTextUtils.ColorTarget span : objects) {
                    span.setColor(color);
                }
                postInvalidate();
            }
        }
    }

    @Override
    public void setTextSizeWithUnit(int unit, int size) {
        super.setTextSize(unit, size);
    }
}
