/*
 * A text field built on MaterialEditText that applies a font weight, optionally shows a clear icon
 * at the right end while the text is non-empty, and opens the soft keyboard on focus. initView
 * installs an internal focus listener that forwards to whatever callers pass to
 * setOnFocusChangeListener. It also adds a text watcher that refreshes the icon and registers the
 * field as its own touch listener for taps on the icon. If focus arrives while the window lacks
 * focus, the keyboard request waits for onWindowFocusChanged. isValid runs the MaterialEditText
 * validators.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.METValidator;

import flipboard.resources.Resources2;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;

import java.util.List;

public class FLEditText extends MaterialEditText implements View.OnTouchListener, FlipmagLauncher {
    /**
     * Caller's listener, invoked by the internal one after keyboard handling.
     */
    private View.OnFocusChangeListener focusChangeListener;
    /**
     * Created lazily on the first showClearIcon call.
     */
    private Drawable clearIcon;
    private Drawable clearIconPressed;
    private boolean showClearButton;
    /**
     * 11 dp in pixels, used both as the gap before the icon and as vertical slack in the icon hit
     * test.
     */
    private final int iconPadding = DisplayUtil.dpToPx(11f, getContext());
    /**
     * Set when the field gains focus before its window does.
     */
    private boolean pendingFocusKeyboard = false;

    public FLEditText(Context context) {
        super(context, null);
        initView(context, null);
    }

    public FLEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public FLEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // In the layout editor, no listeners, fonts or icons are set up.
        if (isInEditMode()) {
            return;
        }
        DisplayUtil.configureTextPaint(context, getPaint());
        if (attrs != null) {
            readAttributes(context, attrs);
        }

        // Calls super because the override below only stores the caller's listener instead of
        // installing it.
        super.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    if (hasWindowFocus()) {
                        DisplayUtil.showSoftKeyboard(view.getContext(), view, InputMethodManager.SHOW_IMPLICIT);
                    } else {
                        pendingFocusKeyboard = true;
                    }
                }

                if (focusChangeListener != null) {
                    focusChangeListener.onFocusChange(view, b);
                }
            }
        });

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit re-evaluates whether the clear icon shows.
                updateClearIcon();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        setOnTouchListener(this);

        updateClearIcon();
        setAccentTypeface(FlipboardManager.getInstance().getNormal());
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Get the font weight from the attributes.
        TypedArray a = context.obtainStyledAttributes(attrs, Resources2.Styleable.FLTextView);
        String fontName = a.getString(Resources2.Styleable.FLTextView_fontweight);
        if (fontName == null) {
            // Use android:textStyle if present.
            fontName = "normal";
            String textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
            // textStyle 0x1 and 0x3 both include the bold flag, so they select bold.
            if (textStyle != null && (textStyle.equals("0x1") || textStyle.equals("0x3"))) {
                fontName = "bold";
            }
        }
        setTypeface(FlipboardManager.getInstance().getTypeface(fontName));
        a.recycle();

        a = context.obtainStyledAttributes(attrs, Resources2.Styleable.FLEditText);
        showClearButton = a.getBoolean(Resources2.Styleable.FLEditText_showClearButton, false);
        boolean showUnderline = a.getBoolean(Resources2.Styleable.FLEditText_showUnderline, false);
        a.recycle();
        // The underline is hidden unless showUnderline is explicitly true.
        setHideUnderline(!showUnderline);
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener focusChangeListener) {
        // Keeps one caller listener, and a later call replaces it; the internal listener stays
        // installed so keyboard handling continues.
        this.focusChangeListener = focusChangeListener;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flag is cleared after the keyboard is shown, so a deferred request fires once.
        if (pendingFocusKeyboard && hasFocus) {
            DisplayUtil.showSoftKeyboard(getContext(), this, InputMethodManager.SHOW_IMPLICIT);
            pendingFocusKeyboard = false;
        }
    }

    /**
     * applyDimension already converts to pixels, e.g. 16 sp at scaled density 2 gives 32, so
     * passing COMPLEX_UNIT_PX keeps the size from being scaled twice.
     */
    @Override
    public void applyTextSize(int type, int size) {
        // applyDimension yields pixels, so the size must be set in pixels
        setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(type, size, getContext().getResources().getDisplayMetrics()));
    }

    private void showClearIcon(boolean isPressed) {
        // Both icons get square bounds sized by the normal icon's intrinsic height.
        if (clearIcon == null) {
            clearIcon = android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), Resources2.DrawableRes.icon_clear, null);
            int w = clearIcon.getIntrinsicHeight();
            clearIcon.setBounds(0, 0, w, w);
            clearIconPressed = android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), Resources2.DrawableRes.icon_clear_down, null);
            clearIconPressed.setBounds(0, 0, w, w);
        }
        setCompoundDrawablePadding(iconPadding);
        // Keeps the left, top and bottom drawables and replaces only the right slot.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], isPressed ? clearIconPressed : clearIcon, getCompoundDrawables()[3]);
    }

    private void hideClearIcon() {
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], null, getCompoundDrawables()[3]);
    }

    void updateClearIcon() {
        if (showClearButton) {
            // Acts only when showClearButton is set; otherwise the right drawable is left alone.
            if (getText().toString().equals("")) {
                hideClearIcon();
            } else {
                showClearIcon(false);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touch handling applies only while a right drawable is shown.
        if (getCompoundDrawables()[2] != null) {
            float x = event.getX();
            float y = event.getY();
            // The x test covers the icon's width inside the right padding. The y test is a band
            // centred vertically, e.g. height 100, icon 48 and iconPadding 30 give y between 11
            // and 89 by integer division.
            boolean touchIcon = x > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth() && y > (getHeight() - clearIcon.getIntrinsicHeight() - iconPadding) / 2 && y < (getHeight() + clearIcon.getIntrinsicHeight() + iconPadding) / 2;
            if (touchIcon) {
                // A press over the icon shows the pressed image; any other action over it clears
                // the text, and the watcher then hides the icon.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showClearIcon(true);
                } else {
                    setText("");
                }
            }
        }
        // Returns false so the normal EditText touch handling, such as focus and cursor placement,
        // still runs.
        return false;
    }

    public boolean isValid() {
        // No validators means the text is valid.
        if (getValidators() == null || getValidators().isEmpty()) {
            return true;
        }

        CharSequence text = getText();
        // The flag passed to each validator is true only for empty text; the first failing rule
        // makes the result false.
        boolean changed = text.length() == 0;
        List<METValidator> rules = getValidators();
        for (METValidator rule : rules) {
            if (!rule.isValid(text, changed)) {
                return false;
            }
        }
        return true;
    }
}
