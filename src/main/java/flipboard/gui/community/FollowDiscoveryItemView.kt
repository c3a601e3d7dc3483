/*
 * Renders one row of a follow-discovery list: a round avatar on the left, title and subtitle
 * stacked beside it, and a follow button pinned to the right. Both setItem overloads resolve a
 * Section, preferring the one the user already has with the same remote id, and pass everything to
 * bind. bind fills the text and avatar and wires the follow button and row click only when a
 * section exists. onMeasure gives the title and subtitle whatever width the avatar and button
 * leave, and onLayout places the children in that order.
 */
package flipboard.gui.community

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.base.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.SectionCoverUtils
import flipboard.gui.section.SectionLauncher
import flipboard.model.ConfigSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.setTextOrHide

class FollowDiscoveryItemView(context: Context) : MarginViewGroup(context) {

    private val titleView: TextView by bindView(R.id.follow_discovery_list_item_title)
    private val subtitleView: TextView by bindView(R.id.follow_discovery_list_item_subtitle)
    private val avatarView: FLMediaView by bindView(R.id.follow_discovery_list_item_avatar)
    private val followButton: FollowButton by bindView(R.id.follow_discovery_list_item_follow_button)

    /**
     * Both dimensions are passed only to SectionCoverUtils.loadAvatar.
     */
    private val avatarSize: Int by bindDimen(R.dimen.search_row_magazine_icon_width)
    private val borderThicknessPx: Int by bindDimen(R.dimen.facepile_border_thickness)

    /**
     * Receives this row when its follow button is clicked. That listener exists only while the row
     * is bound with a non-null section.
     */
    var onFollow: ((FollowDiscoveryItemView) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.item_follow_discovery_list_item, this)
    }

    /**
     * A null remoteid leaves section null, which hides the follow button. Otherwise a new Section
     * is built from the config only if the user has none with that id.
     */
    fun setItem(configSection: ConfigSection) {
        val sectionId = configSection.remoteid?.toString()
        val section = sectionId?.let { FlipboardManager.instance.user.findSection(it)
                ?: Section(configSection) }
        bind(configSection.title, configSection.description, configSection.imageURL, section)
    }

    /**
     * The fallback Section is built from just the id and title. The smallest available image is
     * used, and the follower count is passed on.
     */
    fun setItem(recommendationItem: Section.ContentGuideEntry) {
        var section: Section? = null
        val sectionId = recommendationItem.remoteId
        if (sectionId != null) {
            section = FlipboardManager.instance.user.findSection(sectionId)
            if (section == null) {
                section = Section(sectionId, null, recommendationItem.title, null, null, false)
            }
        }
        bind(recommendationItem.title, recommendationItem.description,
                recommendationItem.image?.getSmallestAvailableUrl(), section, recommendationItem.followers)
    }

    fun bind(title: String?, subtitle: String?, imageUrl: String?, section: Section?, followerCount: Int = 0) {
        titleView.text = title
        // Zero or negative counts give no follower text; exactly 1 uses the singular string;
        // larger counts are formatted into the plural string.
        val followerText = if (followerCount <= 0) {
            null
        } else if (followerCount == 1) {
            context.getString(R.string.follower_list_header_singular)
        } else {
            Format.format(context.getString(R.string.follower_list_header_plural_format), followerCount)
        }
        // For example, 12 followers with subtitle "Tech" shows the plural text, the dot separator,
        // then "Tech". A null or blank subtitle shows the follower text alone, and 0 followers
        // shows the subtitle unchanged.
        val fullSubtitle: String? = if (followerText == null) {
            subtitle
        } else {
            if (subtitle == null || subtitle.isNullOrBlank()) {
                followerText
            } else {
                followerText + context.getString(R.string.dot_separator) + subtitle
            }
        }
        setTextOrHide(subtitleView, fullSubtitle)

        SectionCoverUtils.loadAvatar(context, title, imageUrl, avatarView, avatarSize, borderThicknessPx)

        // Listeners are set only when there is a section. A reused row that is bound with null
        // has its follow button hidden and its listeners cleared.
        if (section != null) {
            followButton.visibility = View.VISIBLE
            followButton.from = "follow_discovery"
            followButton.setSection(section)
            followButton.setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    // Copying the mutable property into a local lets Kotlin smart-cast it after
                    // the null check.
                    var onFollow = onFollow

                    if (onFollow != null) {
                        onFollow.invoke(this@FollowDiscoveryItemView)
                    }
                }
            })

            // Tapping anywhere else on the row opens the section with "follow_discovery" as the
            // origin.
            setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    SectionLauncher.forSection(section).openSection(context, "follow_discovery")
                }
            })
        } else {
            followButton.visibility = View.GONE
            followButton.setOnClickListener(null)
            setOnClickListener(null)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The avatar and follow button are measured first, because their widths plus margins
        // become widthUsed, which limits the title and subtitle.
        measureChildNoMargins(avatarView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoMargins(followButton, widthMeasureSpec, heightMeasureSpec)
        val widthUsed = getWidthWithMargins(avatarView) + getWidthWithMargins(followButton)
        measureChildWithMargins(titleView, widthMeasureSpec, widthUsed, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleView, widthMeasureSpec, widthUsed, heightMeasureSpec, 0)

        // For example, a 48px avatar, a 20px title plus a 16px subtitle, and a 32px button give 48
        // plus vertical padding.
        val height = paddingTop + paddingBottom + Math.max(getHeightWithMargins(avatarView),
                Math.max(getHeightWithMargins(titleView) + getHeightWithMargins(subtitleView),
                        getHeightWithMargins(followButton)))

        // The width is always taken from the spec size, whatever the spec mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Bounds are relative to this view, so r - l is its own width.
        val left = paddingLeft
        val right = r - l - paddingRight
        val top = paddingTop
        val bottom = b - t - paddingBottom
        var childLeft = left
        // layoutHorizontalStart returns the space the avatar took, which moves the text column to
        // its right.
        childLeft += layoutHorizontalStart(avatarView, childLeft, top, bottom, Gravity.TOP)
        var childTop = top
        // The subtitle starts below the space the title used. Both texts get right as their bound,
        // but their measured width already stops short of the follow button.
        childTop += layoutVerticalTop(titleView, childTop, childLeft, right, Gravity.LEFT)
        layoutVerticalTop(subtitleView, childTop, childLeft, right, Gravity.LEFT)
        layoutHorizontalEnd(followButton, right, top, bottom, Gravity.TOP)
    }
}
