/*
 * Renders a topic as a single-line, centred, bold hashtag label. Its text colour and background
 * follow two flags, selected and inverted. Every constructor ends by calling updateColors so the
 * first look matches the flags. The XML constructors first read a text size and three background
 * drawables from attributes. setSelected and setInverted repaint only when a flag actually
 * changes, and bind sets the label and wires a click that opens the topic's section.
 */
package flipboard.gui

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.resources.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.getColorCompat
import flipboard.util.FeedTextFormatter
import flipboard.util.PressScaleHelper

class TopicTagView : FLTextView {
    private val defaultTextSize = 12f
    /**
     * Receives touch events only while touchScalingEnabled is true.
     */
    private val touchScaler = PressScaleHelper(this, 0.95f, 100)
    /**
     * Own copy of the selected state, read by isSelected. setSelected stores it here without
     * calling the View implementation.
     */
    private var selected = false
    var touchScalingEnabled = false
    /**
     * This and the next two fields are defaults that readAttributes replaces when the matching XML
     * attribute is present.
     */
    private var selectedBackgroundRes = R.drawable.topic_tag_solid_red_selector
    private var unselectedBackgroundRes = R.drawable.topic_tag_border_gray_selector
    private var invertedBackgroundRes = R.drawable.topic_tag_border_white_selector
    private var inverted = false

    /**
     * Runs after the property initializers and before every secondary constructor body, so the
     * text size and colours set there are applied on top of these settings.
     */
    init {
        gravity = Gravity.CENTER
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        // letterSpacing exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            letterSpacing = 0.05f
        }
        typeface = FlipboardManager.instance.normalBold
    }

    /**
     * Tags created in code get the 12dp default size and the unselected, non-inverted colours.
     */
    constructor(context: Context) : super(context) {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize)
        updateColors(inverted, selected)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs, 0) {
        readAttributes(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        readAttributes(attrs, defStyleAttr)
    }

    private fun readAttributes(attrs: AttributeSet, defStyle: Int) {
        context.theme.obtainStyledAttributes(attrs, R.styleable.TopicTagView, defStyle, 0).apply {
            // -1 means the attribute was not given. A given value, for example 14sp in XML,
            // arrives here already converted to pixels, so it is applied in pixel units.
            val textSize = getDimensionPixelSize(R.styleable.TopicTagView_android_textSize, -1)
            if (textSize == -1) {
                // default to the dp value if no text size was specified
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize)
            } else {
                setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, textSize)
            }
            selectedBackgroundRes = getResourceId(R.styleable.TopicTagView_selectedBackground, selectedBackgroundRes)
            unselectedBackgroundRes = getResourceId(R.styleable.TopicTagView_unselectedBackground, unselectedBackgroundRes)
            invertedBackgroundRes = getResourceId(R.styleable.TopicTagView_invertedBackground, invertedBackgroundRes)
            updateColors(inverted, selected)

            // The TypedArray must be recycled, and only after every attribute above has been read.
            recycle()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Scaling runs alongside the normal touch handling rather than replacing it, so clicks
        // still fire.
        if (touchScalingEnabled) {
            touchScaler.onTouchEvent(event)
        }
        return super.onTouchEvent(event)
    }

    fun setInverted(newInverted: Boolean) {
        if (inverted != newInverted) {
            inverted = newInverted
            updateColors(inverted, selected)
        }
    }

    override fun setSelected(newSelected: Boolean) {
        if (selected != newSelected) {
            selected = newSelected
            updateColors(inverted, selected)
        }
    }

    override fun isSelected() = selected

    /**
     * Selected wins over inverted: both flags set still gives white text on selectedBackgroundRes.
     * Neither flag set gives the topic_tag_text colour on unselectedBackgroundRes.
     */
    private fun updateColors(inverted: Boolean, selected: Boolean) {
        val textColorRes: Int
        val backgroundRes: Int
        when {
            selected -> {
                textColorRes = R.color.white
                backgroundRes = selectedBackgroundRes
            }
            inverted -> {
                textColorRes = R.color.white
                backgroundRes = invertedBackgroundRes
            }
            else -> {
                textColorRes = R.color.topic_tag_text
                backgroundRes = unselectedBackgroundRes
            }
        }
        setTextColor(context.getColorCompat(textColorRes))
        setBackgroundResource(backgroundRes)
    }

    fun setTopicText(topicDisplayName: String) {
        // ensure text is always uppercase
        text = FeedTextFormatter.prefixWithHashtag(topicDisplayName.toUpperCase(textLocale))
    }

    /**
     * section may be null. It is forwarded, with the item's flintAd, to build the launcher when
     * the tag is clicked. Each call replaces the previous click listener.
     */
    fun bind(section: Section?, item: FeedItem, topicSectionLink: FeedSectionLink) {
        setTopicText(topicSectionLink.title)
        setOnClickListener {
            SectionLauncher.forSectionLink(topicSectionLink, item.flintAd, section)
                    .openSection(context, "topic_tag")
        }
    }
}
