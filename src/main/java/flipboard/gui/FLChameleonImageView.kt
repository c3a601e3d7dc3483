/*
 * Tints the image through a color filter that follows the view's checked and pressed state. Colors
 * come from XML attributes in readAttributes or from the public setters, and every path ends in
 * updateColors. updateColors does one of three things: it clears tinting when no default color is
 * set, applies one fixed filter when singleState is on, or builds a four-row ColorStateList,
 * deriving any missing pressed colors by scaling the alpha of the default and checked colors.
 * drawableStateChanged then applies the list's color for the current drawable state.
 * onCreateDrawableState adds state_checked whenever the Checkable flag is set, so setChecked and
 * toggle re-tint the image.
 */
package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.Checkable
import android.widget.ImageView
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.getColor

class FLChameleonImageView : ImageView, Checkable {


    /**
     * The has* flags record which colors were supplied; updateColors derives a pressed color only
     * where its flag is false, then sets that flag.
     */
    private var hasDefaultColor: Boolean = false
    private var hasPressedColor: Boolean = false
    private var hasCheckedPressedColor: Boolean = false
    /**
     * When true, updateColors applies one filter with defaultColor and drawableStateChanged
     * ignores later state changes.
     */
    private var singleState: Boolean = false
    private var checked: Boolean = false

    /**
     * Null until updateColors builds it in multi-state mode; reset sets it back to null, which
     * stops drawableStateChanged from tinting.
     */
    private var colorStateList: ColorStateList? = null

    private var defaultColor: Int = 0xff888888.toInt()
    private var pressedColor: Int = 0xff444444.toInt()
    private var checkedColor: Int = 0xff888888.toInt()
    private var checkedPressedColor: Int = 0xff444444.toInt()

    constructor(context: Context) : super(context) {
        updateColors()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs)
        updateColors()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        readAttributes(context, attrs)
        updateColors()
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FLChameleonImageView, 0, 0)
            try {
                singleState = typedArray.getBoolean(R.styleable.FLChameleonImageView_singleState, false)
                if (typedArray.hasValue(R.styleable.FLChameleonImageView_defaultColor)) {
                    defaultColor = typedArray.getColor(R.styleable.FLChameleonImageView_defaultColor, defaultColor)
                    hasDefaultColor = true
                }
                if (typedArray.hasValue(R.styleable.FLChameleonImageView_pressedColor)) {
                    pressedColor = typedArray.getColor(R.styleable.FLChameleonImageView_pressedColor, pressedColor)
                    hasPressedColor = true
                }
                // Falls back to whatever defaultColor holds at this point (the XML default if
                // given, otherwise the built-in gray), so an unspecified checked state looks like
                // the normal state.
                checkedColor = typedArray.getColor(R.styleable.FLChameleonImageView_checkedColor, defaultColor)
                if (typedArray.hasValue(R.styleable.FLChameleonImageView_checkedPressedColor)) {
                    checkedPressedColor = typedArray.getColor(R.styleable.FLChameleonImageView_checkedPressedColor, checkedPressedColor)
                    hasCheckedPressedColor = true
                }
            } finally {
                typedArray.recycle()
            }
        }
    }

    private fun updateColors() {
        // Without a default color, reset clears the flags and the filter, so a pressed color read
        // from XML on its own is not kept as supplied.
        if (!hasDefaultColor) {
            reset()
        } else if (singleState) {
            setColorFilter(ColorUtils.colorFilter(defaultColor))
        } else {
            if (!hasPressedColor) {
                // Derived pressed color: ColorUtils.multiplyAlpha with factor 0.67 on the default
                // color; setting the flag keeps this value on later calls until a setter clears
                // it.
                pressedColor = ColorUtils.multiplyAlpha(defaultColor, 0.67f)
                hasPressedColor = true
            }
            if (!hasCheckedPressedColor) {
                checkedPressedColor = ColorUtils.multiplyAlpha(checkedColor, 0.67f)
                hasCheckedPressedColor = true
            }
            // ColorStateList uses the first row whose states all match, so the most specific rows
            // come first. Checked and pressed gets checkedPressedColor; pressed only skips the
            // first two rows and gets pressedColor; the empty last row matches anything and gives
            // defaultColor.
            val states = arrayOf(
                    intArrayOf(android.R.attr.state_checked, android.R.attr.state_pressed),
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf()
            )
            val colors = intArrayOf(checkedPressedColor, checkedColor, pressedColor, defaultColor)
            colorStateList = ColorStateList(states, colors)
            // Runs drawableStateChanged so the new list is applied to the current state at once.
            refreshDrawableState()
        }
    }

    /**
     * Sets the normal state color. You can modify the alpha to control the pressed color.
     */
    fun setDefaultColorResource(resid: Int) {
        val context = context
        setDefaultColor(getColor(context, resid))
    }

    fun setDefaultColorResources(defaultColorResId: Int, checkedColorResId: Int) {
        val context = context
        setDefaultAndCheckedColors(getColor(context, defaultColorResId),
                getColor(context, checkedColorResId))
    }

    /**
     * Sets the normal state color. You can modify the alpha to control the pressed color.
     */
    fun setDefaultColor(defaultColor: Int) {
        this.defaultColor = defaultColor
        hasDefaultColor = true
        // The checked color is reset to the same value, and both pressed flags are cleared so
        // updateColors derives them again from the new colors.
        this.checkedColor = defaultColor
        hasPressedColor = false
        hasCheckedPressedColor = false
        updateColors()
    }

    /**
     * Sets the normal state color and the pressed state color.
     */
    fun setColors(defaultColor: Int, pressedColor: Int) {
        this.defaultColor = defaultColor
        hasDefaultColor = true
        this.checkedColor = defaultColor
        this.pressedColor = pressedColor
        hasPressedColor = true
        // The same pressed color serves the checked state, so checked and unchecked look alike
        // after this call.
        this.checkedPressedColor = pressedColor
        hasCheckedPressedColor = true
        updateColors()
    }

    /**
     * Sets the normal and checked state colors. The pressed states will automatically be derived from these colors.
     */
    fun setDefaultAndCheckedColors(defaultColor: Int, checkedColor: Int) {
        this.defaultColor = defaultColor
        hasDefaultColor = true
        this.checkedColor = checkedColor
        hasPressedColor = false
        hasCheckedPressedColor = false
        updateColors()
    }

    /**
     * Sets the normal, checked, pressed, and checked pressed state colors.
     */
    fun setAllColors(defaultColor: Int, checkedColor: Int, pressedColor: Int, checkedPressedColor: Int) {
        this.defaultColor = defaultColor
        hasDefaultColor = true
        this.checkedColor = checkedColor
        this.pressedColor = pressedColor
        hasPressedColor = true
        this.checkedPressedColor = checkedPressedColor
        hasCheckedPressedColor = true
        updateColors()
    }

    /**
     * Resets to plain ImageView behavior.
     */
    fun reset() {
        colorStateList = null
        hasDefaultColor = false
        hasPressedColor = false
        hasCheckedPressedColor = false
        clearColorFilter()
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        val colorStateList = colorStateList
        // Only multi-state mode with a built list re-tints; defaultColor is the fallback, though
        // the list's empty row already matches every state.
        if (!singleState && colorStateList != null) {
            setColorFilter(ColorUtils.colorFilter(colorStateList.getColorForState(drawableState, defaultColor)))
        }
    }

    public override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Reserves one extra slot so mergeStates can add state_checked without growing the array.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            // View.mergeDrawableStates copies the checked state into the free slot at the end of
            // the array returned by super.
            mergeStates(drawableState, checkedStateSet)
        }
        return drawableState
    }

    override fun setChecked(value: Boolean) {
        checked = value
        // Rebuilds the drawable state, which runs onCreateDrawableState and then
        // drawableStateChanged, re-tinting for the new value.
        refreshDrawableState()
    }

    override fun isChecked(): Boolean {
        return checked
    }

    override fun toggle() {
        // Goes through the isChecked property setter, i.e. setChecked, so the drawable state is
        // refreshed as well.
        isChecked = !checked
    }

    companion object {
        private val checkedStateSet = intArrayOf(android.R.attr.state_checked)

        fun mergeStates(stateSet: IntArray, additionalStates: IntArray): IntArray {
            return mergeDrawableStates(stateSet, additionalStates)
        }
    }
}
