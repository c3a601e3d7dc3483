/*
 * Draws the action strip under a feed item: flip, like and more buttons, a line of social text, an
 * attribution row and a caption with a comment box decoration. bind() stores the section and item,
 * resolves the item's social service config, sets button visibility and tint, fills the social
 * text and wires the click handlers. While attached to a window and bound to a social item, the
 * bar listens to the primary item for commentary changes (refreshing the count text) and to the
 * like target (refreshing button tints). Both callbacks are deferred through runWhenReady.
 * setInverted recolors everything for dark backgrounds, and onMeasure hides the caption when there
 * is too little height.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLTextView
import flipboard.gui.ViewBindings
import flipboard.gui.decorations.CommentBoxDecorationView
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.resources.Resources2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.getColor
import flipboard.util.ActivityBinder
import flipboard.util.LinkTextUtils
import flipboard.util.ShareHelper
import flipboard.util.SocialHelper

class ItemActionBar: LinearLayout, FeedItem.CommentaryChangedObserver {
    /**
     * These delegate fields must stay declared above the delegated properties that read them,
     * because Kotlin runs property initializers in declaration order.
     */
    private val flipButtonDelegate = ViewBindings.bindView<FLChameleonImageView>(this, Resources2.Id.item_action_bar_flip_button)
    private val likeButtonDelegate = ViewBindings.bindView<FLChameleonImageView>(this, Resources2.Id.item_action_bar_like_button)
    private val moreButtonDelegate = ViewBindings.bindView<FLChameleonImageView>(this, Resources2.Id.item_action_bar_more_button)
    private val socialTextViewDelegate = ViewBindings.bindView<FLTextView>(this, Resources2.Id.item_action_bar_social_text)
    private val attributionDelegate = ViewBindings.bindView<ItemActionBarAttribution>(this, Resources2.Id.item_action_bar_attribution)
    private val captionViewDelegate = ViewBindings.bindView<FLTextView>(this, Resources2.Id.item_action_bar_caption)
    private val commentBoxDecorationViewDelegate = ViewBindings.bindView<CommentBoxDecorationView>(this, Resources2.Id.item_action_bar_comment_box)

    /**
     * The setter only changes visibility; bind, setCaptionText and onMeasure also overwrite the
     * comment box visibility, so whichever of them runs last decides it.
     */
    var showCommentBoxDecoration: Boolean = false
        set(showCommentBoxDecoration) {
            field = showCommentBoxDecoration
            commentBoxDecorationView.visibility = if (showCommentBoxDecoration) View.VISIBLE else View.GONE
        }

    /**
     * All three constructors inflate the same layout into this view, force vertical orientation
     * and set the grey selector background, so any change must be made in all three.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(getContext()).inflate(Resources2.Layout2.item_action_bar, this)
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(Resources2.DrawableRes.rich_item_grey_selector)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(Resources2.Layout2.item_action_bar, this)
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(Resources2.DrawableRes.rich_item_grey_selector)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        LayoutInflater.from(getContext()).inflate(Resources2.Layout2.item_action_bar, this)
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(Resources2.DrawableRes.rich_item_grey_selector)
    }
    private val flipButton by flipButtonDelegate
    private val likeButton by likeButtonDelegate
    private val moreButton by moreButtonDelegate
    private val socialTextView by socialTextViewDelegate
    val attribution by attributionDelegate
    private val captionView by captionViewDelegate
    val commentBoxDecorationView by commentBoxDecorationViewDelegate
    /**
     * Starts false, so an initial setInverted(false) does nothing.
     */
    private var inverted: Boolean = false
    var item: FeedItem? = null
    var section: Section? = null
    private var configService: ConfigService? = null
    /**
     * Set in bind; attach and detach register and unregister observers only while it is true.
     */
    private var hasSocialItem: Boolean = false
    /**
     * Kept apart from the bar's own observer so that like changes only re-tint the buttons, while
     * primary item changes rewrite the social text.
     */
    private val commentaryObserver = CommentaryRefreshObserver()

    /**
     * Acts only when the flag changes: button tints are reapplied, text turns white when inverted
     * and black otherwise, and the flag is passed on to the attribution, the caption link
     * highlight and the comment box.
     */
    fun setInverted(inverted: Boolean) {
        if (inverted != this.inverted) {
            this.inverted = inverted
            updateActionStates()
            val textColor = getColor(context, if (inverted) Resources2.ColorRes.white else Resources2.ColorRes.black)
            socialTextView.setTextColor(textColor)
            attribution.inverted = this.inverted
            captionView.setTextColor(textColor)
            captionView.setLinkHighlight(inverted)
            commentBoxDecorationView.inverted = inverted
        }
    }

    fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        // A null social service name falls back to "flipboard"; if no service is found,
        // updateActionStates leaves the tints untouched.
        configService = FlipboardManager.instance.findService(item.socialServiceName() ?: "flipboard")
        flipButton.tag = item
        likeButton.visibility = if (item.itemForFlipboardLike != null) View.VISIBLE else View.GONE
        flipButton.visibility = if (item.canShareLink) View.VISIBLE else View.GONE
        // Must run after configService is set, since it checks it.
        this.updateActionStates()
        val service = this.item!!.primaryItem.service
        // For example, a null socialId with service "flipboard" counts as social, but a null
        // socialId with service "twitter" does not, so no commentary text is written and no
        // observers are added on attach.
        hasSocialItem = this.item!!.primaryItem.socialId != null || (service != null && service == "flipboard")
        if (hasSocialItem) {
            this.updateCommentary(this.item!!.primaryItem)
        }
        if (this.item!!.canReply) {
            socialTextView.visibility = View.VISIBLE
            // The cast requires the view's context to be a FlipboardActivity; the last argument is
            // true only while the text still shows the write-a-caption placeholder, which happens
            // when there are no counts and the service is not twitter.
            socialTextView.setOnClickListener {
                val activity = context as FlipboardActivity
                SocialHelper.openComments(
                        item, section, activity, "layout_item",
                        socialTextView.text == context.getString(Resources2.StringRes.write_a_caption_placeholder))
            }
        } else {
            // INVISIBLE keeps the text's space in the layout, unlike GONE.
            socialTextView.visibility = View.INVISIBLE
            socialTextView.setOnClickListener(null)
        }
        // Full attribution takes priority over the status form; the row is hidden only when
        // neither applies.
        if (item.hasItemActionBarAttribution()) {
            attribution.visibility = View.VISIBLE
            attribution.bind(section, item)
        } else if (item.isStatus) {
            attribution.visibility = View.VISIBLE
            attribution.bindStatus(section, item)
        } else {
            attribution.visibility = View.GONE
        }
        val captionText = item.captionText
        if (captionText != null) {
            captionView.text = LinkTextUtils.linkifyTextWithTheme(captionText, null, null, null, "layout", inverted,
                    FlipboardManager.instance.normalSerif)
        }

        // Only a provisional state: onMeasure recomputes the comment box visibility from height
        // and caption length.
        commentBoxDecorationView.visibility = if (captionText != null) View.VISIBLE else View.GONE

        // The listeners read item and section at click time, so rebinding needs no new listeners.
        likeButton.setOnClickListener { v -> openFlipboardLike() }
        moreButton.setOnClickListener { v -> showMoreMenu() }
    }

    fun setCaptionText(text: String) {
        captionView.text = text
        // At the next measure pass, onMeasure decides both visibilities again from height and text
        // length.
        commentBoxDecorationView.visibility = if (captionView.text != null) View.VISIBLE else View.GONE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Show the caption only when the bar is taller than 400dp and the caption is not empty
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        val dm = resources.displayMetrics
        // For example, at density 2.0 this is 800 px: a 900 px height with a non-empty caption
        // shows it, 700 px hides it, and a spec whose size is 0 always hides it.
        val minHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400f, dm)
        val show = height > minHeight && captionView.text.length > 0
        captionView.visibility = if (show) View.VISIBLE else View.GONE
        commentBoxDecorationView.visibility = if (show) View.VISIBLE else View.GONE
        // Visibilities are set before super.onMeasure so that GONE children take no space in this
        // same pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (hasSocialItem) {
            if (item != null) {
                // Refreshes right away to pick up commentary that changed while the view was
                // detached.
                item!!.primaryItem.addObserver(this)
                updateCommentary(item!!.primaryItem)
            }
            item?.itemForFlipboardLike?.addObserver(commentaryObserver)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (hasSocialItem) {
            if (item != null) {
                // Removes the same pair of observers added in onAttachedToWindow.
                item!!.primaryItem?.removeObserver(this)
            }
            item?.itemForFlipboardLike?.removeObserver(commentaryObserver)
        }
    }

    override fun onCommentaryChanged(item: FeedItem) {
        // Deferred through runWhenReady rather than updating the text at once.
        FlipboardManager.instance.runWhenReady { updateCommentary(item) }
    }

    private fun updateCommentary(item: FeedItem) {
        // Update UI. Make string with comment and like counts.
        val commentary = item.commentary
        // Each count gets its singular or plural format; empty parts are then filtered out, so a
        // single part is shown without a separator.
        val comments = SectionCoverUtils.getPluralString(resources, commentary.getCountForType("comments"),
                Resources2.StringRes.comment_single_inline_format, Resources2.StringRes.comments_multiple_inline_format)
        val likes = SectionCoverUtils.getPluralString(resources, commentary.getCountForType("likes"),
                Resources2.StringRes.liked_this_inline_n_person_format, Resources2.StringRes.liked_this_inline_n_people_format)
        val actionsText = listOf(comments, likes).filter { !it.isNullOrEmpty() }.joinToString(separator = context.resources.getString(Resources2.StringRes.attribution_inline_activity_separator))
        var socialText: CharSequence
        // When the counts give no text, twitter items get a reply prompt naming the service with
        // its first letter capitalized; others get the caption placeholder.
        socialText = if ("twitter" == item.socialServiceName())
            Format.format(context.getString(Resources2.StringRes.reply_on_service_title),
                    item.socialServiceName()?.capitalize())
        else
            context.getString(Resources2.StringRes.write_a_caption_placeholder)
        // Counts win over the fallback; the placeholder check in bind's click handler depends on
        // this choice.
        socialTextView.text = if (actionsText.isBlank()) socialText else actionsText
    }

    /**
     * Tints are applied only once a service config exists; the like button reflects the like
     * target's isLiked, while flip and more are always shown untoggled.
     */
    private fun updateActionStates() {
        if (configService != null) {
            item?.itemForFlipboardLike?.let { ShareHelper.setChameleonToggle(likeButton, inverted, it.isLiked) }
            ShareHelper.setChameleonToggle(flipButton, inverted, false)
            ShareHelper.setChameleonToggle(moreButton, inverted, false)
        }
    }

    private fun openFlipboardLike() {
        val activity = context as FlipboardActivity
        val currentItem = item
        val currentSection = section
        val itemForFlipboardLike = item?.itemForFlipboardLike
        // Does nothing unless item, section and like target are all set.
        if (currentItem != null && currentSection != null && itemForFlipboardLike != null) {
            SocialHelper.toggleFlipboardLike(activity, currentSection, currentItem, itemForFlipboardLike, "layout")
        }
    }

    private fun showMoreMenu() {
        val currentSection = section
        val currentItem = item
        if (currentSection != null && currentItem != null) {
            ActionMenus.showOverflowMenu(ActivityBinder.findActivity(this), moreButton, currentItem, currentSection)
        }
    }

    /**
     * Only index 0 maps to a view, the flip button, and only while it is not GONE.
     */
    fun getActionView(index: Int): View? {
        return if (index == 0) {
            if (flipButton.visibility != View.GONE) flipButton else null
        } else {
            null
        }
    }

    /**
     * Inner so it can call the bar's updateActionStates.
     */
    inner class CommentaryRefreshObserver : FeedItem.CommentaryChangedObserver {

        override fun onCommentaryChanged(item: FeedItem) {
            FlipboardManager.instance.runWhenReady { updateActionStates() }
        }
    }
}
