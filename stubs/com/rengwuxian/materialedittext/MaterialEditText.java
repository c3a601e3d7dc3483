// Stands in for MaterialEditText's MaterialEditText: an EditText with an underline and a line of text
// under it (the error, else the helper text, and a character counter), which runs its validators.
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.rengwuxian.materialedittext.validation.METValidator;

import java.util.ArrayList;
import java.util.List;

public class MaterialEditText extends EditText {

    private static final int LINE_COLOR = 0x42000000;
    private static final int ACCENT_COLOR = 0xFF1E88E5;
    private static final int ERROR_COLOR = 0xFFE7492E;
    private static final int HELPER_COLOR = 0x8A000000;

    private List<METValidator> validators;
    private CharSequence error;
    private CharSequence helperText;
    private CharSequence floatingLabelText;
    private int helperTextColor;
    private boolean hideUnderline;
    private int maxCharacters;
    private TextPaint bottomPaint;
    private Paint linePaint;
    private int bottomArea;
    private int innerPaddingBottom;

    public MaterialEditText(Context context) {
        super(context);
        init(null);
    }

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MaterialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        validators = new ArrayList<>();
        helperTextColor = HELPER_COLOR;
        bottomPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        bottomPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "background") == null) {
            // Our own underline replaces the one of the default background.
            setBackground(null);
        }
        innerPaddingBottom = getPaddingBottom();
        bottomArea = dp(8) + (int) Math.ceil(bottomPaint.getFontSpacing());
        super.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), innerPaddingBottom + bottomArea);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        innerPaddingBottom = bottom;
        super.setPadding(left, top, right, bottom + bottomArea);
    }

    /** Adds a rule that validate() checks, in the order added. */
    public MaterialEditText addValidator(METValidator validator) {
        validators.add(validator);
        return this;
    }

    public void clearValidators() {
        validators.clear();
    }

    public List<METValidator> getValidators() {
        return validators;
    }

    /**
     * Checks the text against each validator in turn: the first that fails shows its error message
     * and makes this false; when all pass the error is cleared.
     */
    public boolean validate() {
        if (validators.isEmpty()) {
            return true;
        }
        CharSequence text = getText();
        boolean isEmpty = text.length() == 0;
        for (METValidator validator : validators) {
            if (!validator.isValid(text, isEmpty)) {
                setError(validator.getErrorMessage());
                return false;
            }
        }
        setError(null);
        return true;
    }

    /** Shown under the line in place of the helper text; null clears it. */
    @Override
    public void setError(CharSequence error) {
        this.error = error == null || error.length() == 0 ? null : error;
        invalidate();
    }

    @Override
    public CharSequence getError() {
        return error;
    }

    public CharSequence getHelperText() {
        return helperText;
    }

    public void setHelperText(CharSequence helperText) {
        this.helperText = helperText;
        invalidate();
    }

    /**
     * The label over the text when the label floats (null falls back to the hint). The floating label
     * is off by default and this stand-in has no way to turn it on, so it is kept but not drawn.
     */
    public void setFloatingLabelText(CharSequence floatingLabelText) {
        this.floatingLabelText = floatingLabelText;
        invalidate();
    }

    public int getHelperTextColor() {
        return helperTextColor;
    }

    public void setHelperTextColor(int color) {
        this.helperTextColor = color;
        invalidate();
    }

    /** The typeface of the text under the line. */
    public void setAccentTypeface(Typeface accentTypeface) {
        bottomPaint.setTypeface(accentTypeface);
        invalidate();
    }

    public void setHideUnderline(boolean hideUnderline) {
        this.hideUnderline = hideUnderline;
        invalidate();
    }

    /** Shows a "length / max" counter under the line, in the error colour once the text is longer. */
    public void setMaxCharacters(int maxCharacters) {
        this.maxCharacters = maxCharacters;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getScrollX() + getPaddingLeft();
        int right = getScrollX() + getWidth() - getPaddingRight();
        int lineY = getScrollY() + getHeight() - innerPaddingBottom - bottomArea + dp(4);
        boolean tooLong = maxCharacters > 0 && getText().length() > maxCharacters;
        if (!hideUnderline) {
            linePaint.setColor(error != null || tooLong ? ERROR_COLOR : hasFocus() ? ACCENT_COLOR : LINE_COLOR);
            canvas.drawRect(left, lineY, right, lineY + (hasFocus() ? dp(2) : dp(1)), linePaint);
        }
        float baseline = lineY + dp(4) - bottomPaint.ascent();
        float counterWidth = 0;
        if (maxCharacters > 0) {
            String counter = getText().length() + " / " + maxCharacters;
            counterWidth = bottomPaint.measureText(counter) + dp(8);
            bottomPaint.setColor(tooLong ? ERROR_COLOR : HELPER_COLOR);
            canvas.drawText(counter, right - bottomPaint.measureText(counter), baseline, bottomPaint);
        }
        CharSequence bottomText = error != null ? error : helperText;
        if (bottomText != null) {
            bottomPaint.setColor(error != null ? ERROR_COLOR : helperTextColor);
            // Long text is cut to one line here, whereas MaterialEditText wraps error and helper
            // text over more lines and grows the bottom area to fit.
            CharSequence shown = TextUtils.ellipsize(bottomText, bottomPaint, Math.max(0, right - left - counterWidth), TextUtils.TruncateAt.END);
            canvas.drawText(shown, 0, shown.length(), left, baseline, bottomPaint);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
