/*
 * A search input field that can show a clear icon in the right compound-drawable slot while it
 * holds text, and empties itself when that icon is touched. The icon appears only when the
 * showClearButton attribute is set. init reads the styled attributes, adds a TextWatcher that
 * calls updateClearButton on every edit, and registers the view as its own touch listener. A
 * listener set from outside is stored in touchListener and called after the icon hit test.
 * Releasing the back key before the IME handles it notifies the keyboard-close listener.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import flipboard.resources.Resources2;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;

public class FLSearchEditText extends android.support.v7.widget.AppCompatEditText implements View.OnTouchListener, FLTextView2 {

    public interface OnKeyboardCloseListener {
        public abstract void onKeyboardClose();
    }


    /**
     * Created lazily on the first updateClearIcon call; both icons share square bounds sized by
     * the normal icon's intrinsic height.
     */
    private Drawable clearIcon;
    private Drawable clearIconPressed;
    private OnKeyboardCloseListener keyboardCloseListener;
    private boolean inverted;
    private boolean showClearButton;
    private OnTouchListener touchListener;
    /**
     * Gap between the text and the clear icon, converted from 11 dp; onTouch also uses it to widen
     * the vertical touch band.
     */
    private final int clearIconPadding = DisplayUtil.dpToPx(11.0F, getContext());

    public FLSearchEditText(Context context) {
        super(context, null);
        init(context, null);
    }

    public FLSearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FLSearchEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void setKeyBoardCloseListener(OnKeyboardCloseListener listener) {
        keyboardCloseListener = listener;
    }

    private void init(Context context, AttributeSet attrs) {
        DisplayUtil.applyFontScale(context, getPaint());

        if (attrs != null) {
            readAttributes(context, attrs);
        }

        addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                updateClearButton();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Calls the superclass directly because the overridden setOnTouchListener only stores the
        // listener; this is what routes touches to onTouch.
        super.setOnTouchListener(this);

        // Sets the initial icon state, since text given before the watcher was added, such as from
        // XML, fired no change event.
        updateClearButton();

        // A search label is supplied only when no IME action id is configured, so an id set in
        // attributes is kept.
        if (getImeActionId() == 0) {
            setImeActionLabel(getResources().getString(Resources2.StringRes.add_more_search_title), EditorInfo.IME_ACTION_SEARCH);
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, Resources2.Styleable.FLTextView);
        String fontWeight = a.getString(Resources2.Styleable.FLTextView_fontweight);
        // With no explicit fontweight, a textStyle of 0x1 or 0x3 selects bold and anything else
        // stays normal.
        if (fontWeight == null) {
            fontWeight = "normal";
            if (attrs != null) {
                String style = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                if (style != null && (style.equals("0x1") || style.equals("0x3"))) {
                    fontWeight = "bold";
                }
            }
        }

        // The typeface lookup goes through FlipboardManager, so it is skipped in layout-editor
        // preview.
        if (!isInEditMode()) {
            setTypeface(FlipboardManager.getInstance().getTypeface(fontWeight));
        }
        a.recycle();
        // The same AttributeSet is read a second time against the FLEditText styleable; both flags
        // default to false.
        a = context.obtainStyledAttributes(attrs, Resources2.Styleable.FLEditText);
        inverted = a.getBoolean(Resources2.Styleable.FLEditText_inverted, false);
        showClearButton = a.getBoolean(Resources2.Styleable.FLEditText_showClearButton, false);
        a.recycle();
    }

    @Override
    public void setTextSizeWithUnit(int unit, int size) {
        // Converts the size to pixels and passes it to setTextSize as a pixel value. For example,
        // 16 sp at a scaled density of 2 becomes 32.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(unit, size, getContext().getResources().getDisplayMetrics()));
    }

    /**
     * Picks the input_clear pair when inverted and the icon_clear pair otherwise, then places the
     * pressed or normal icon on the right while keeping the left, top and bottom drawables.
     */
    private void updateClearIcon(boolean pressed) {
        if (clearIcon == null) {
            clearIcon = ResourcesCompat.getDrawable(getResources(), inverted ? Resources2.DrawableRes.input_clear : Resources2.DrawableRes.icon_clear, null);
            int height = clearIcon.getIntrinsicHeight();
            clearIcon.setBounds(0, 0, height, height);

            clearIconPressed = ResourcesCompat.getDrawable(getResources(), inverted ? Resources2.DrawableRes.input_clear_down : Resources2.DrawableRes.icon_clear_down, null);
            clearIconPressed.setBounds(0, 0, height, height);
        }

        setCompoundDrawablePadding(clearIconPadding);
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], pressed ? clearIconPressed : clearIcon, drawables[3]);
    }

    private void hideClearIcon() {
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], null, drawables[3]);
    }

    void updateClearButton() {
        // With showClearButton false, this method leaves the right drawable as it was set
        // elsewhere.
        if (!showClearButton) {
            return;
        }

        if (getText().toString().equals("")) {
            hideClearIcon();
        } else {
            updateClearIcon(false);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Acts on the back key release before the IME consumes it; the event is still passed on,
        // so the keyboard closes as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && keyboardCloseListener != null) {
            keyboardCloseListener.onKeyboardClose();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        touchListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The hit area runs from the right padding edge back by one icon width, across a vertical
        // band of icon height plus padding centred on the view. For example, with a height of 100,
        // an icon of 48 and padding of 22, y must lie between 15 and 85. DOWN shows the pressed
        // icon, and any other action in the area clears the text, which makes the watcher hide the
        // icon.
        final Drawable icon = getCompoundDrawables()[2];
        if (icon != null) {
            if ((event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth())
                    && event.getY() > (getHeight() - clearIcon.getIntrinsicHeight() - clearIconPadding) / 2
                    && event.getY() < (getHeight() + clearIcon.getIntrinsicHeight() + clearIconPadding) / 2) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    updateClearIcon(true);
                } else {
                    setText("");
                }
            }
        }
        // The icon check never consumes the event itself; the result comes only from the outside
        // listener, and is false when none is set.
        return touchListener != null && touchListener.onTouch(v, event);
    }


}
