/*
 * Builds a header from a fixed layout. It stacks a large section avatar, a title, an author row
 * (small avatar plus name) and a description from top to bottom, with an options button pinned at
 * the top end. Setters fill the content, and setAvatar picks which avatar view, if any, is shown
 * and loads the image into it. onMeasure adds up the heights of the stacked rows, reserving the
 * options button's width beside the first three. onLayout places the rows in that same order, each
 * one starting below the previous.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.core.res.R
import flipboard.gui.MarginViewGroup
import flipboard.model.Image
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageLoader

/**
 * Section Guide Header View.
 * For source See [R.layout.section_content_guide_header]
 */
class SectionContentGuideHeaderView : MarginViewGroup {
    private lateinit var title: TextView
    private lateinit var optionsView: View
    private lateinit var description: TextView

    private lateinit var sectionAvatar: ImageView

    private lateinit var authorRow: View
    private lateinit var authorAvatar: ImageView
    private lateinit var authorName: TextView

    /**
     * Every constructor sets this to SMALL_INLINE, and each setAvatar call replaces it.
     */
    private var avatarDisplayType: AvatarDisplayType

    /** Click listener for the options button. Empty by default. */
    var onOptionsClick: (view: View) -> Unit = {}

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.section_content_guide_header, this)
        // Only vertical padding is applied. onMeasure adds it to the height, and no horizontal
        // padding is subtracted from the children's width.
        val padding = resources.getDimensionPixelSize(R.dimen.spacing_8)
        setPadding(0, padding, 0, padding)

        // These lookups must follow the inflate call, since the child views exist only after the
        // layout has been inflated into this group.
        optionsView = findViewById(R.id.section_content_guide_header_options)
        sectionAvatar = findViewById(R.id.section_content_guide_header_section_avatar)
        title = findViewById(R.id.section_content_guide_header_title)

        authorRow = findViewById(R.id.section_content_guide_header_author_row)
        authorAvatar = findViewById(R.id.section_content_guide_header_author_avatar)
        authorName = findViewById(R.id.section_content_guide_header_author_name)

        description = findViewById(R.id.section_content_guide_header_description)

        avatarDisplayType = AvatarDisplayType.SMALL_INLINE
        // The lambda reads onOptionsClick when the click happens, so assigning a new handler later
        // takes effect without registering the listener again.
        optionsView.setOnClickListener { onOptionsClick(it) }
    }

    /**
     * Performs the same setup as the single-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.section_content_guide_header, this)
        val padding = resources.getDimensionPixelSize(R.dimen.spacing_8)
        setPadding(0, padding, 0, padding)

        optionsView = findViewById(R.id.section_content_guide_header_options)
        sectionAvatar = findViewById(R.id.section_content_guide_header_section_avatar)
        title = findViewById(R.id.section_content_guide_header_title)

        authorRow = findViewById(R.id.section_content_guide_header_author_row)
        authorAvatar = findViewById(R.id.section_content_guide_header_author_avatar)
        authorName = findViewById(R.id.section_content_guide_header_author_name)

        description = findViewById(R.id.section_content_guide_header_description)

        avatarDisplayType = AvatarDisplayType.SMALL_INLINE
        optionsView.setOnClickListener { onOptionsClick(it) }
    }

    /**
     * Performs the same setup as the single-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.section_content_guide_header, this)
        val padding = resources.getDimensionPixelSize(R.dimen.spacing_8)
        setPadding(0, padding, 0, padding)

        optionsView = findViewById(R.id.section_content_guide_header_options)
        sectionAvatar = findViewById(R.id.section_content_guide_header_section_avatar)
        title = findViewById(R.id.section_content_guide_header_title)

        authorRow = findViewById(R.id.section_content_guide_header_author_row)
        authorAvatar = findViewById(R.id.section_content_guide_header_author_avatar)
        authorName = findViewById(R.id.section_content_guide_header_author_name)

        description = findViewById(R.id.section_content_guide_header_description)

        avatarDisplayType = AvatarDisplayType.SMALL_INLINE
        optionsView.setOnClickListener { onOptionsClick(it) }
    }

    /**
     * Configure the header's title text.
     */
    fun setTitle(text: CharSequence?) {
        title.setText(text)
    }

    fun setOptionsButtonVisibility(visible: Boolean) {
        optionsView.setVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    fun setAvatarUrl(type: AvatarDisplayType, avatarURI: String?, name: CharSequence?) {
        // A null URI is turned into a null Image rather than an Image built from a null string.
        setAvatar(type, if (avatarURI != null) Image(avatarURI) else null, name)
    }

    /**
     * Configure the avatar and, for the inline style, the author name.
     */
    fun setAvatar(type: AvatarDisplayType, image: Image? = null, name: CharSequence? = null) {
        avatarDisplayType = type
        // HIDDEN hides both avatar spots and loads nothing. Any image loaded earlier stays in the
        // now-hidden views.
        if (avatarDisplayType === AvatarDisplayType.HIDDEN) {
            sectionAvatar.setVisibility(View.GONE)
            authorRow.setVisibility(View.GONE)
        } else {
            val avatarView: ImageView
            if (avatarDisplayType === AvatarDisplayType.SMALL_INLINE) {
                sectionAvatar.setVisibility(View.GONE)
                authorRow.setVisibility(View.VISIBLE)
                // Only the inline style uses the name argument; LARGE_TOP ignores it.
                setTextOrHide(authorName, name)
                avatarView = authorAvatar
            } else {
                sectionAvatar.setVisibility(View.VISIBLE)
                authorRow.setVisibility(View.GONE)
                avatarView = sectionAvatar
            }
            // Whichever avatar view was chosen above receives the load, with the default avatar
            // drawable as the placeholder.
            ImageLoader.with(context).request()
                    .placeholder(R.drawable.avatar_default)
                    .load(image).into(avatarView)
        }
    }

    /**
     * Configure the description text.
     */
    fun setDescription(text: CharSequence?) {
        setTextOrHide(description, text)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var height = paddingTop + paddingBottom
        // The options button is measured first because its width is then passed as the used width
        // for the next three rows. This keeps those rows from running under the button.
        measureChildNoMargins(optionsView, widthMeasureSpec, heightMeasureSpec)
        val widthPadding = optionsView.widthWithMargins
        measureChildWithMargins(sectionAvatar, widthMeasureSpec, widthPadding, heightMeasureSpec, 0)
        height += sectionAvatar.heightWithMargins
        measureChildWithMargins(title, widthMeasureSpec, widthPadding, heightMeasureSpec, 0)
        height += title.heightWithMargins
        measureChildWithMargins(authorRow, widthMeasureSpec, widthPadding, heightMeasureSpec, 0)
        height += authorRow.heightWithMargins
        // The description is measured without the options width taken off, so it gets the whole
        // width.
        measureChildNoMargins(description, widthMeasureSpec, heightMeasureSpec)
        height += description.heightWithMargins
        // The width is taken from the spec's size whatever its mode, and the height is the sum of
        // the rows. For example, padding 8+8, avatar 48, title 24, author row 32 and description
        // 40 gives 160.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val top = paddingTop
        val left = paddingLeft
        val right = r - l - paddingRight
        // The options button sits at the top end and does not push the other rows down
        optionsView.layoutVerticalTop(top, left, right, Gravity.END)
        // Each layoutVerticalTop result is added to nextY, so each row starts below the previous
        // one. With a 48 avatar and a 24 title from top 8, the title sits at 56 and the author row
        // at 80.
        var nextY = top
        nextY += sectionAvatar.layoutVerticalTop(nextY, left, right, Gravity.START)
        nextY += title.layoutVerticalTop(nextY, left, right, Gravity.START)
        nextY += authorRow.layoutVerticalTop(nextY, left, right, Gravity.START)
        description.layoutVerticalTop(nextY, left, right, Gravity.START)
    }

    /**
     * The value passed to setAvatar decides which of the two avatar views is visible. HIDDEN also
     * hides the author row.
     */
    enum class AvatarDisplayType {
        HIDDEN,
        SMALL_INLINE, // avatar + text inline with each other
        LARGE_TOP  // large avatar at top
    }
}
