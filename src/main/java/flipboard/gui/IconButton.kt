/*
 * Renders a button whose icon, label and loading spinner are laid out by hand rather than by a
 * stock layout. The child views come from an inflated layout. Styled attributes then set the
 * colours, the text, the font and the sizes. The background given by callers is kept unwrapped and
 * rebuilt into a tinted ripple whenever the drawable or the tint changes. onMeasure and onLayout
 * read the same centerIconAndTextTogether flag and the loading group's visibility, so the two
 * methods must agree on how much width the icon reserves.
 */
package flipboard.gui

import android.annotation.TargetApi
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.annotation.StringRes
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.resources.Resources2
import flipboard.service.FlipboardManager
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.getColor
import flipboard.toolbox.setTextOrHide

/**
 * A button view with an icon, a text label and a loading state.
 */
class IconButton : MarginViewGroup {

    private val iconImageView: ImageView by bindView(Resources2.Id.icon_button_icon)
    private val textView: TextView by bindView(Resources2.Id.icon_button_text)
    private val loadingViewGroup: View by bindView(Resources2.Id.icon_button_loading_viewgroup)
    private val loadingIndicatorView: ProgressBar by bindView(Resources2.Id.icon_button_loading_indicator)
    private val loadingTextView: TextView by bindView(Resources2.Id.icon_button_loading_text)

    /**
     * A value of 0 means no tint: updateBackground then uses the drawable as given.
     */
    private var backgroundTintColor = 0
    /**
     * This is the caller's own drawable. The view's real background is a ripple built from it, so
     * this field is what getBackground reports.
     */
    private var backgroundDrawable: Drawable? = null
    /**
     * Changing this value only affects the background the next time updateBackground runs, on a
     * new drawable or tint.
     */
    var touchFeedbackColor = getColor(context, Resources2.ColorRes.rich_item_white_pressed_color)
    private var centerIconAndTextTogether = false

    fun setBackgroundTintColor(color: Int) {
        if (backgroundTintColor != color) {
            backgroundTintColor = color
            updateBackground()
        }
    }

    /**
     * Only the measure and layout passes read this flag, so a change needs requestLayout, not a
     * redraw.
     */
    fun setCenterIconAndTextTogether(centerTogether: Boolean) {
        if (centerIconAndTextTogether != centerTogether) {
            centerIconAndTextTogether = centerTogether
            requestLayout()
        }
    }

    override fun setBackground(background: Drawable?) {
        // The drawables are compared by identity. Passing the same instance again skips rebuilding
        // the ripple.
        if (backgroundDrawable !== background) {
            backgroundDrawable = background
            updateBackground()
        }
    }

    /**
     * This returns the undecorated drawable, not the tinted ripple actually installed on the
     * superclass.
     */
    override fun getBackground(): Drawable? {
        return backgroundDrawable
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        applyAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        applyAttributes(attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int)
    : super(context, attrs, defStyleAttr, defStyleRes) {
        applyAttributes(attrs)
    }

    /**
     * Kotlin runs this block after the super constructor and before each constructor body. The
     * children therefore exist before applyAttributes looks them up and writes to them.
     */
    init {
        LayoutInflater.from(context).inflate(Resources2.Layout2.icon_button, this)

        val progressDrawable = loadingIndicatorView.indeterminateDrawable
        // The spinner starts white. A textColor attribute, or any later setTextColor call,
        // replaces this filter.
        progressDrawable.setColorFilter(getColor(context, Resources2.ColorRes.white), PorterDuff.Mode.SRC_IN)
    }

    /**
     * Every attribute falls back to the current value, so the defaults from the field initializers
     * and the inflated layout survive when an attribute is absent.
     */
    private fun applyAttributes(attrs: AttributeSet) {
        context.obtainStyledAttributes(attrs, Resources2.Styleable.IconButton, 0, 0).apply {
            try {
                backgroundTintColor = getColor(Resources2.Styleable.IconButton_backgroundTint, backgroundTintColor)
                touchFeedbackColor = getColor(Resources2.Styleable.IconButton_touchFeedbackColor, touchFeedbackColor)
                centerIconAndTextTogether = getBoolean(Resources2.Styleable.IconButton_centerIconAndTextTogether, centerIconAndTextTogether)
                textView.setAllCaps(getBoolean(Resources2.Styleable.IconButton_android_textAllCaps, false))
                // A missing src yields null, which setIcon turns into a hidden icon.
                setIcon(getDrawable(Resources2.Styleable.IconButton_android_src))
                textView.text = getString(Resources2.Styleable.IconButton_android_text)
                // The FlipboardManager typeface lookup is skipped in layout-editor preview. A
                // missing fontweight falls back to "normal".
                if (!isInEditMode) {
                    textView.typeface = FlipboardManager.instance.getTypeface(getString(Resources2.Styleable.IconButton_fontweight) ?: "normal")
                }
                setTextColor(getColor(Resources2.Styleable.IconButton_android_textColor, textView.currentTextColor))
                // The label's pixel size also drives the loading text and the spinner's width and
                // height. With a 42px label, for example, the spinner becomes a 42x42 square.
                val textSize = getDimension(Resources2.Styleable.IconButton_android_textSize, textView.textSize)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                loadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                loadingIndicatorView.layoutParams.width = textSize.toInt()
                loadingIndicatorView.layoutParams.height = textSize.toInt()
            } finally {
                // The attribute array is recycled even if a lookup throws.
                recycle()
            }
        }

        // This runs once, after all attributes are read, so a background set during construction
        // picks up the final tint and feedback colour.
        updateBackground()
    }

    private fun updateBackground() {
        val drawable = backgroundDrawable
        if (drawable == null) {
            super.setBackground(null)
            return
        }

        val tintedDrawable = if (backgroundTintColor == 0) drawable
        else ColorUtils.tint(drawable, backgroundTintColor)
        // The tinted drawable is wrapped so that presses show touchFeedbackColor.
        val rippleDrawable = ColorUtils.rippleBackground(tintedDrawable, touchFeedbackColor)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // setBackground resets the padding, so restore it here
            val left = paddingLeft
            val top = paddingTop
            val right = paddingRight
            val bottom = paddingBottom
            super.setBackground(rippleDrawable)
            setPadding(left, top, right, bottom)
        } else {
            super.setBackground(rippleDrawable)
        }
    }

    fun setIcon(drawable: Drawable?) {
        iconImageView.setImageDrawable(drawable)
        // A null icon is removed from measurement entirely, so its width does not count.
        iconImageView.visibility = if (drawable == null) View.GONE else View.VISIBLE
    }

    @Suppress("unused")
    fun setText(text: CharSequence?) {
        textView.text = text
    }

    @Suppress("unused")
    fun setText(@StringRes textRes: Int) {
        textView.setText(textRes)
    }

    /**
     * The loading label and spinner are coloured together with the main label, so the loading
     * state matches the button's text colour.
     */
    fun setTextColor(color: Int) {
        textView.setTextColor(color)
        loadingTextView.setTextColor(color)
        loadingIndicatorView.indeterminateDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Clicks are disabled while loading. Only the loading group stays visible, and onMeasure then
     * sizes the button to that group alone.
     */
    fun showLoading(text: CharSequence?) {
        isClickable = false
        iconImageView.visibility = View.GONE
        textView.visibility = View.GONE
        loadingViewGroup.visibility = View.VISIBLE
        loadingTextView.setTextOrHide(text)
    }

    /**
     * This makes the icon visible even if setIcon had hidden it with a null drawable.
     */
    fun hideLoading() {
        loadingViewGroup.visibility = View.GONE
        iconImageView.visibility = View.VISIBLE
        textView.visibility = View.VISIBLE
        isClickable = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildNoMargins(iconImageView, widthMeasureSpec, heightMeasureSpec)
        val iconWidthWithMargins = iconImageView.widthWithMargins
        // This value is the width withheld from the label, not a measure spec. Suppose the icon
        // takes 24px with margins. With the flag on, 24px is reserved for the icon beside the
        // label. With the flag off, 48px is reserved: the label is centred across the whole width,
        // so it needs an icon-wide gap on both sides.
        val textViewWidthSpec = if (centerIconAndTextTogether) iconWidthWithMargins
                                else iconWidthWithMargins * 2
        measureChildWithMargins(textView, widthMeasureSpec, textViewWidthSpec, heightMeasureSpec, 0)
        measureChildNoMargins(loadingViewGroup, widthMeasureSpec, heightMeasureSpec)
        val contentWidth = if (loadingViewGroup.visibility == View.VISIBLE) {
            loadingViewGroup.widthWithMargins
        } else {
            // The reserved width is added back to the label's width. A 100px label with a 24px
            // icon gives 124 when the flag is on, or 148 when it is off.
            textViewWidthSpec + textView.widthWithMargins
        }
        val totalWidth = contentWidth + paddingLeft + paddingRight

        val contentHeight = if (loadingViewGroup.visibility == View.VISIBLE) {
            loadingViewGroup.heightWithMargins
        } else {
            // The icon and label sit side by side, so the taller of the two sets the height.
            Math.max(iconImageView.heightWithMargins, textView.heightWithMargins)
        }
        val totalHeight = contentHeight + paddingTop + paddingBottom

        setMeasuredDimension(
                View.resolveSize(totalWidth, widthMeasureSpec),
                View.resolveSize(totalHeight, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val right = r - l - paddingRight
        val top = paddingTop
        val bottom = b - t - paddingBottom

        if (centerIconAndTextTogether) {
            val contentHorizontalStart = left
            val contentHorizontalEnd = right

            // This is the leftover width around the icon and label pair. It is halved to centre
            // them as one group. With 200px inside the padding, a 24px icon and a 100px label, the
            // leftover is 76, so the icon starts 38px in.
            val horizontalSpace = contentHorizontalEnd - contentHorizontalStart - (iconImageView.widthWithMargins + textView.widthWithMargins)
            var contentLeft = left + horizontalSpace / 2

            // The returned width advances the start position, so the label begins right after the
            // icon.
            contentLeft += layoutHorizontalStart(iconImageView, contentLeft, top, bottom, Gravity.CENTER_VERTICAL)
            layoutHorizontalStart(textView, contentLeft, top, bottom, Gravity.CENTER_VERTICAL)
        } else {
            layoutHorizontalStart(iconImageView, left, top, bottom, Gravity.CENTER_VERTICAL)
            // The icon is pinned to the start while the label is centred over the full width. The
            // double reservation made in onMeasure keeps the two from overlapping.
            layoutCentered(textView, left, top, right, bottom)
        }

        layoutCentered(loadingViewGroup, left, top, right, bottom)
    }

}
