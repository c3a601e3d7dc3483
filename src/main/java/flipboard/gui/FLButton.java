/*
 * A button that takes its typeface from a custom fontweight attribute, or else from
 * android:textStyle, loading fonts through FlipboardManager.getTypeface. Once attached, it widens
 * its touch area by installing a TouchDelegate on its parent. The code-only constructor skips
 * attribute reading, uses the normal typeface and turns off all caps.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;

import flipboard.resources.Resources2;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;

/**
 * A button that supports loading custom font weight specifications from its
 * attributes and enlarges its touch area.
 */
public class FLButton extends android.support.v7.widget.AppCompatButton {

    public FLButton(Context context) {
        super(context, null);
        DisplayUtil.configureTextPaint(context, getPaint());
        setAllCaps(false);
        setTypeface(FlipboardManager.getInstance().getNormal());
    }

    public FLButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        DisplayUtil.configureTextPaint(context, getPaint());
    }

    public FLButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
        DisplayUtil.configureTextPaint(context, getPaint());
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, Resources2.Styleable.FLTextView);
        // Reads the raw attribute string; Boolean.valueOf is true only for "true" in any case, so
        // an absent attribute gives false.
        setAllCaps(Boolean.valueOf(attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textAllCaps")));
        String fontName = a.getString(Resources2.Styleable.FLTextView_fontweight);
        a.recycle();
        if (fontName == null) {
            // Use android:textStyle if present.
            fontName = "normal";
            String textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
            // The textStyle flags 0x1 (bold) and 0x3 (bold|italic) map to bold; italic alone stays
            // normal.
            if (textStyle != null && (textStyle.equals("0x1") || textStyle.equals("0x3"))) {
                fontName = "bold";
            }
        }

        // Skipped in the layout editor, where FlipboardManager is not used.
        if (!isInEditMode()) {
            setTypeface(FlipboardManager.getInstance().getTypeface(fontName));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A touch delegate needs a View parent to hold it.
        if (!isInEditMode() && getParent() instanceof View) {
            int padding = getResources().getDimensionPixelSize(Resources2.Dimen.button_hitPadding);
            final Button button = this;
            final int finalPadding = padding;
            // Deferred through FlipboardManager.post so the hit rect is read after attachment
            // rather than during it, when the button may not be laid out yet.
            FlipboardManager.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    Rect buttonRect = new Rect();
                    button.getHitRect(buttonRect);

                    // Grows each side by the padding, e.g. 10 turns (20,20)-(120,60) into
                    // (10,10)-(130,70).
                    buttonRect.right += finalPadding;
                    buttonRect.left -= finalPadding;
                    buttonRect.top -= finalPadding;
                    buttonRect.bottom += finalPadding;

                    // A View holds a single touch delegate, so this replaces any delegate the
                    // parent already had.
                    TouchDelegate touchDelegate = new TouchDelegate(buttonRect, button);
                    ((View) button.getParent()).setTouchDelegate(touchDelegate);
                }
            });
        }
    }
}
