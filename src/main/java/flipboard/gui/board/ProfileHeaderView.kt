/*
 * A profile header that sits inside an AppBarLayout. It stacks an avatar, a name, a username and
 * followers row and a bio, and fills them from either the signed-in account or a section's profile
 * link. onMeasure works out how far the header can collapse and how small the avatar gets.
 * onLayout works out how far the avatar must move to reach a placeholder slot inside the
 * minimumHeight band. The offset listener, added on attach, uses those values to shrink and slide
 * the avatar toward that slot as the bar scrolls, so measure and layout must run before the
 * offsets mean anything.
 */
package flipboard.gui.board

import android.content.Context
import android.support.design.widget.AppBarLayout
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.SectionCoverUtils
import flipboard.model.Image
import flipboard.resources.R2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.lerp
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageLoader

class ProfileHeaderView : MarginViewGroup {

    private val avatarImageViewPlaceholder by bindView<View>(R2.id.profile_header_avatar_placeholder)
    private val avatarImageView by bindView<ImageView>(R2.id.profile_header_avatar)
    private val cardView by bindView<View>(R2.id.profile_header_card)
    private val nameTextView by bindView<TextView>(R2.id.profile_header_name)
    private val usernameAndFollowersCountLayout by bindView<View>(R2.id.profile_header_username_and_followers_count)
    private val usernameTextView by bindView<TextView>(R2.id.profile_header_username)
    private val followersCountSeparatorView by bindView<View>(R2.id.profile_header_followers_count_separator)
    private val followersCountTextView by bindView<TextView>(R2.id.profile_header_followers_count)
    private val bioTextView by bindView<TextView>(R2.id.profile_header_bio)

    /**
     * Avatar size in pixels, used to draw the fallback avatar in both bind methods.
     */
    private val profileAvatarSize by bindDimen(R2.dimen.profile_avatar_size)
    private val profileButtonsIconSize by bindDimen(R2.dimen.home_carousel_header_profile_icon_size)
    private val verifiedIconPadding by bindDimen(R2.dimen.item_space_very_small)

    private val scrollListener = ScrollOffsetListener()
    /**
     * Zero or negative (minimumHeight minus measuredHeight), which matches the sign of
     * AppBarLayout offsets. A 600px header with a 150px minimumHeight gives -450.
     */
    private var scrollRange = 0f
    /**
     * Avatar scale when fully collapsed. A 32px icon size over a 96px avatar gives about 0.33.
     */
    private var collapsedScale = 1f
    /**
     * Translation that centres the avatar on the placeholder, set in onLayout and scaled by
     * collapse progress in the listener.
     */
    private var avatarOffsetX = 0
    private var avatarOffsetY = 0

    /**
     * Shared by the avatar, name and username taps. While this is null, a tap does nothing.
     */
    var onProfileClickListener: (() -> Unit)? = null
    var onFollowersClickListener: (() -> Unit)? = null

    /**
     * All three constructors inflate the layout and wire the same clicks, so a change to one must
     * be copied to the other two.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R2.layout.profile_header, this)

        avatarImageView.setOnClickListener {
            onProfileClickListener?.invoke()
        }

        nameTextView.setOnClickListener {
            onProfileClickListener?.invoke()
        }

        usernameTextView.setOnClickListener {
            onProfileClickListener?.invoke()
        }

        followersCountTextView.setOnClickListener {
            onFollowersClickListener?.invoke()
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R2.layout.profile_header, this)

        avatarImageView.setOnClickListener {
            onProfileClickListener?.invoke()
        }

        nameTextView.setOnClickListener {
            onProfileClickListener?.invoke()
        }

        usernameTextView.setOnClickListener {
            onProfileClickListener?.invoke()
        }

        followersCountTextView.setOnClickListener {
            onFollowersClickListener?.invoke()
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R2.layout.profile_header, this)

        avatarImageView.setOnClickListener {
            onProfileClickListener?.invoke()
        }

        nameTextView.setOnClickListener {
            onProfileClickListener?.invoke()
        }

        usernameTextView.setOnClickListener {
            onProfileClickListener?.invoke()
        }

        followersCountTextView.setOnClickListener {
            onFollowersClickListener?.invoke()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Every child is measured against the header's own specs. cardView is measured here but
        // not added into contentHeight.
        measureChildNoMargins(avatarImageViewPlaceholder, widthMeasureSpec, heightMeasureSpec)
        measureChildNoMargins(avatarImageView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoMargins(cardView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoMargins(nameTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoMargins(usernameAndFollowersCountLayout, widthMeasureSpec, heightMeasureSpec)
        measureChildNoMargins(bioTextView, widthMeasureSpec, heightMeasureSpec)

        val contentHeight = avatarImageView.heightWithMargins +
                nameTextView.heightWithMargins +
                usernameAndFollowersCountLayout.heightWithMargins +
                bioTextView.heightWithMargins

        setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                View.resolveSize(contentHeight, heightMeasureSpec)
        )

        // Distance the header can collapse and the avatar scale once fully collapsed
        scrollRange = (minimumHeight - measuredHeight).toFloat()
        // This guard skips the division when the avatar measures zero wide, so collapsedScale
        // keeps its previous value.
        if (avatarImageView.measuredWidth > 0) {
            collapsedScale = profileButtonsIconSize.toFloat() / avatarImageView.measuredWidth
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val contentLeft = paddingLeft
        val contentTop = paddingTop
        val contentRight = right - left - paddingRight
        // cursor holds the running top edge. Each stacked child's layoutVerticalTop result moves
        // it down.
        var cursor = contentTop

        // The card is placed at the content top but does not move cursor, so the avatar, name, row
        // and bio overlap it.
        cardView.layoutVerticalTop(cursor, contentLeft, contentRight, Gravity.CENTER_HORIZONTAL)

        cursor += avatarImageView.layoutVerticalTop(cursor, contentLeft, contentRight, Gravity.START)
        cursor += nameTextView.layoutVerticalTop(cursor, contentLeft, contentRight, Gravity.START)
        cursor += usernameAndFollowersCountLayout.layoutVerticalTop(cursor, contentLeft, contentRight, Gravity.START)
        bioTextView.layoutVerticalTop(cursor, contentLeft, contentRight, Gravity.START)

        val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // The placeholder is placed in the 0 to minimumHeight band, centred vertically, against
        // the right content edge in RTL and the left content edge otherwise. This is where the
        // collapsed avatar should end up.
        avatarImageViewPlaceholder.layoutHorizontalReversed(
                if (rtl) contentRight else contentLeft, 0, minimumHeight, Gravity.CENTER_VERTICAL, rtl
        )

        // Offset that moves the avatar onto the placeholder position in the collapsed state
        avatarOffsetX = if (rtl) {
            (avatarImageViewPlaceholder.right - avatarImageView.right) -
                    (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
        } else {
            (avatarImageViewPlaceholder.left - avatarImageView.left) +
                    (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
        }
        // This compares centres, which works because scaling keeps the avatar's centre in place.
        // For example, LTR with both lefts at 16, a 40px placeholder and a 96px avatar gives 0 +
        // (40 - 96) / 2 = -28. That moves the avatar centre from 64 to 36, the placeholder centre.
        avatarOffsetY = (avatarImageViewPlaceholder.top - avatarImageView.top) +
                (avatarImageViewPlaceholder.measuredHeight - avatarImageView.measuredHeight) / 2
    }

    override fun onAttachedToWindow() {
        // The listener is added only when the direct parent is an AppBarLayout. Without it, the
        // header never collapses its avatar.
        super.onAttachedToWindow()
        (parent as? AppBarLayout)?.addOnOffsetChangedListener(scrollListener)
    }

    override fun onDetachedFromWindow() {
        (parent as? AppBarLayout)?.removeOnOffsetChangedListener(scrollListener)
        super.onDetachedFromWindow()
    }

    fun bindAccount(context: Context) {
        var avatarURL: String? = null
        val name: String?
        var screenName: String? = null
        var bio: String? = null

        // The account is looked up by the "flipboard" service. Without it, the name falls back to
        // a string resource and the username and bio stay null.
        val account = FlipboardManager.instance.user.getAccountForService("flipboard")
        if (account != null) {
            avatarURL = account.profileImageUrl
            name = account.name
            screenName = "@${account.screenName}"
            // Bio is read only when the account has a userService.
            account.userService?.let {
                bio = it.description
            }
        } else {
            name = context.getString(R2.string.your_profile)
        }

        // This fallback is built from the account name, or null when there is no account. It is
        // shown while the remote image loads, or alone when there is no URL.
        val defaultAvatar = SectionCoverUtils.getAvatarDrawable(context, account?.name, profileAvatarSize)
        if (avatarURL != null) {
            ImageLoader.with(context).builder()
                    .placeholder(defaultAvatar)
                    .load(avatarURL)
                    .into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(defaultAvatar)
        }

        nameTextView.setTextOrHide(name)
        usernameTextView.setTextOrHide(screenName)
        bioTextView.setTextOrHide(bio)
    }

    fun bindSection(section: Section) {
        val name = section.authorName
        var imageURL: Image? = null
        var verifiedType: String? = null
        var username: String? = null
        var bio: String? = null

        // Every field except the name comes from the profile link. With no link, the name is the
        // only text given and the avatar is the fallback.
        section.meta2.profileSectionLink?.let {
            imageURL = it.image
            verifiedType = it.verifiedType
            username = "@${it.username}"
            bio = it.description
        }

        val defaultAvatar = SectionCoverUtils.getAvatarDrawable(context, name, profileAvatarSize)
        val image = imageURL
        if (image != null) {
            ImageLoader.with(context).builder()
                    .placeholder(defaultAvatar)
                    .load(image)
                    .into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(defaultAvatar)
        }

        nameTextView.setTextOrHide(name)
        // Any non-null verifiedType, whatever its value, puts the verified drawable at the end
        // (right) of the name, spaced by verifiedIconPadding.
        verifiedType?.let {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R2.drawable.vip_account, 0
            )
            nameTextView.compoundDrawablePadding = verifiedIconPadding
        }
        usernameTextView.setTextOrHide(username)
        bioTextView.setTextOrHide(bio)
    }

    fun setFollowersCount(text: String?) {
        // Signed-out users never see the follower count or its separator, whatever text is passed.
        val isLoggedIn = FlipboardManager.instance.user.isLoggedIn
        if (!isLoggedIn) {
            followersCountSeparatorView.visibility = View.GONE
            followersCountTextView.visibility = View.GONE
        } else {
            // The separator shows only with non-blank text, so the username does not end in a
            // stray divider.
            followersCountSeparatorView.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
            followersCountTextView.setTextOrHide(text)
        }
    }

    /**
     * verticalOffset is 0 when the bar is expanded and falls toward scrollRange as it collapses.
     */
    private inner class ScrollOffsetListener : AppBarLayout.OnOffsetChangedListener {
        override fun onOffsetChanged(layout: AppBarLayout, verticalOffset: Int) {
            // This cancels the bar's movement, so the card stays put on screen while the rest
            // scrolls.
            cardView.translationY = verticalOffset.toFloat().unaryMinus()
            // Collapse progress reaches 1 after 40% of the scroll range
            val offset = (verticalOffset / scrollRange / 0.4f).coerceAtMost(1f)
            // Avatar scale goes from 1 toward collapsedScale through lerp, driven by the capped
            // progress.
            val scale = lerp(offset, 1f, collapsedScale)
            avatarImageView.scaleX = scale
            avatarImageView.scaleY = scale
            avatarImageView.translationX = avatarOffsetX * offset
            // Subtracting verticalOffset cancels the scroll, so the avatar moves only by its
            // scaled offset toward the placeholder.
            avatarImageView.translationY = avatarOffsetY * offset - verticalOffset
        }
    }
}
