/*
 * A FrameLayout whose ViewFlipper shows either a follow button (child 0) or a following button
 * (child 1) for one Section, and whose taps subscribe to or unfollow that section. A tap goes
 * first to setFollowing, which picks one route in a fixed order: login first, profile login
 * dialog, minimum-section guard, subscribe, or unfollow confirmation; only then is the external
 * click listener called. The flipper is not changed by the tap itself: setSection,
 * onAttachedToWindow and the user message bus events decide which child is shown. setSection must
 * be called before taps do anything, since setFollowing returns early without a section.
 */
package flipboard.gui

import android.content.Context
import android.support.design.widget.Snackbar
import android.support.v4.app.DialogFragment
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import flipboard.activities.AccountLoginActivity
import flipboard.activities.NamedPageKind
import flipboard.activities.TypedStringHolder
import flipboard.core.R
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.gui.dialog.OptionDialogFragment
import flipboard.model.Ad
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.Format
import flipboard.toolbox.getColor
import flipboard.toolbox.getDrawableOrThrow
import flipboard.toolbox.observeOnMain
import flipboard.util.AccountHelper
import flipboard.util.activityBinder
import flipboard.util.bindTo
import flipboard.util.showSnackbar
import flipboard.util.showSnackbarText

/**
 * A button which displays a section's follow state and optionally triggers the subscription or un-subscription
 * of that section when pressed.
 */
class FollowButton : FrameLayout {

    private val followButton by bindView<TextView>(R.id.follow_button_internal)
    private val followingButton by bindView<FLChameleonImageView>(R.id.following_button_internal)
    private val followingButtonFlipper by bindView<ViewFlipper>(R.id.follow_button_flipper)

    private var clickListener: View.OnClickListener? = null
    private var section: Section? = null
    /**
     * Source tag passed to the login launch, addSectionAsync and removeSectionAndUnfollow.
     */
    var from = "follow_button"
    /**
     * Only affects follow taps while a pending account exists, and the lock icon drawn by
     * setRequireAccount.
     */
    private var requireAccount = false
    /**
     * Passed unchanged to the follow and unfollow calls on the user.
     */
    var ad: Ad? = null

    /**
     * Inflates the layout into this view, wires both inner buttons and sets fade animations; the
     * other two constructors repeat the same setup for XML inflation.
     */
    constructor(context: Context) : super(context) {
        val inflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.follow_button, this, true)
        // The external listener runs after setFollowing even when that returns early or only opens
        // a dialog.
        followButton.setOnClickListener {
            setFollowing(true)
            clickListener?.onClick(this@FollowButton)
        }
        followingButton.setOnClickListener {
            setFollowing(false)
            clickListener?.onClick(this@FollowButton)
        }
        // Used by the flipper whenever displayedChild changes, so state switches fade instead of
        // jumping.
        followingButtonFlipper.setInAnimation(AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.fade_in))
        followingButtonFlipper.setOutAnimation(AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.fade_out))
    }

    /**
     * Same setup as the single-argument constructor, used when inflated from XML.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val inflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.follow_button, this, true)
        followButton.setOnClickListener {
            setFollowing(true)
            clickListener?.onClick(this@FollowButton)
        }
        followingButton.setOnClickListener {
            setFollowing(false)
            clickListener?.onClick(this@FollowButton)
        }
        followingButtonFlipper.setInAnimation(AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.fade_in))
        followingButtonFlipper.setOutAnimation(AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.fade_out))
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        val inflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.follow_button, this, true)
        followButton.setOnClickListener {
            setFollowing(true)
            clickListener?.onClick(this@FollowButton)
        }
        followingButton.setOnClickListener {
            setFollowing(false)
            clickListener?.onClick(this@FollowButton)
        }
        followingButtonFlipper.setInAnimation(AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.fade_in))
        followingButtonFlipper.setOutAnimation(AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.fade_out))
    }

    /**
     * Setting displayedChild on a ViewFlipper plays the in/out animations set in the constructor.
     */
    fun setFlipperChild(flipper: ViewFlipper, showFollowing: Boolean) {
        flipper.displayedChild = if (showFollowing) FOLLOWING else FOLLOW
    }

    /**
     * Inverted gives black text on a round paper background; otherwise white text on the
     * follow_button drawable with the dark following background.
     */
    fun setInverted(inverted: Boolean) {
        if (inverted) {
            followButton.setBackgroundResource(R.drawable.paperbutton_round)
            followButton.setTextColor(getColor(context, R.color.text_black))
            followingButton.setBackgroundResource(R.drawable.paperbutton_following)
            followingButton.setDefaultColorResource(R.color.separator_inverted)
        } else {
            followButton.setBackgroundResource(R.drawable.follow_button)
            followButton.setTextColor(getColor(context, R.color.text_white))
            followingButton.setBackgroundResource(R.drawable.paperbutton_following_dark)
            followingButton.setDefaultColorResource(R.color.grey_text_attribution)
        }
    }

    private fun setFollowing(follow: Boolean) {
        // Without a section a tap does nothing here, though the external listener is still called.
        val section = section ?: return
        // A successful login retries setFollowing with the same argument, so every check below
        // runs again on the new account state.
        if (follow && AccountHelper.hasPendingAccount() && requireAccount) {
            AccountLoginActivity.launchForNavResult(activityBinder, from, NamedPageKind(section.displayTitle)) { success ->
                if (success) {
                    setFollowing(follow)
                }
            }
        } else if (section.isProfile && FlipboardManager.instance.user.isFlipboardAccountAbsent) {
            // For a profile section with no account, follow and unfollow both ask to log in; OK
            // launches login and a success retries the same action.
            val dialog = OptionDialogFragment()
            dialog.setTitleRes(R.string.login_alert_title)
            dialog.setMessageRes(R.string.login_alert_follow_item_msg_format)
            dialog.setPositiveTextRes(R.string.ok_button)
            dialog.setNegativeTextRes(R.string.cancel_button)
            dialog.setListener(object : DialogListenerAdapter() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    AccountLoginActivity.launchForNavResult(activityBinder, "follow_button", TypedStringHolder(section.displayTitle)) { success ->
                        if (success) {
                            setFollowing(follow)
                        }
                    }
                }
            })
            dialog.show(activityBinder.supportFragmentManager, "login")
        } else if (section.isInToc && FlipboardManager.instance.user.sections.size <= 2) {
            // Blocks both following and unfollowing: a section in the TOC when the user has at
            // most two sections only shows a failure toast.
            activityBinder.toast.showFailure(context.getString(R.string.unfollow_fail_error_title))
        } else if (follow) {
            // The snackbar is shown right away, not after the async add finishes; the displayed
            // state flips later through the SECTION_ADDED event.
            FlipboardManager.instance.user.addSectionAsync(section, true, true, from, section.adMetrics?.follow, ad)
            showSnackbarText(this, context, Format.format(context.getString(R.string.section_subscribed_toast_message_format), section.displayTitle), Snackbar.LENGTH_SHORT)
        } else {
            // The dialog only asks; removal happens on its positive button, while the section is
            // put in the pending list immediately, before any answer.
            showUnfollowDialog(section)
            FlipboardManager.instance.user.addPendingSection(section)
        }
    }

    private fun showUnfollowDialog(section: Section) {
        val dialog = OptionDialogFragment()
        dialog.setTitleRes(R.string.remove_subscription_alert_title)
        dialog.setMessage(Format.format(resources.getString(R.string.remove_subscription_alert_message), section.displayTitle))
        dialog.setPositiveTextRes(R.string.unfollow_button)
        dialog.setNegativeTextRes(R.string.cancel_button)
        dialog.setListener(object : DialogListenerAdapter() {
            override fun onPositiveClick(dialog: DialogFragment) {
                // Passes the section's unfollow ad metric when one exists, alongside the source
                // tag and ad.
                FlipboardManager.instance.user.removeSectionAndUnfollow(section, true, from, section.adMetrics?.unfollow, ad)
                showSnackbar(this@FollowButton, context, R.string.unfollow_success_title, Snackbar.LENGTH_SHORT)
            }
        })
        dialog.showInActivity(activityBinder, "unfollow_confirmation")
    }

    /**
     * Keeps the displayed follow state in sync with section and following changes of the user.
     */
    override fun onAttachedToWindow() {
        // Resyncs the shown state on each attach because the follow state may have changed while
        // detached.
        super.onAttachedToWindow()
        section?.let {
            setFlipperChild(followingButtonFlipper, it.isFollowingAuthor)
        }
        // Skipped in the layout editor, where isInEditMode is true and no user exists.
        if (!isInEditMode) {
            FlipboardManager.instance.user.messageBus.eventsFor(User.Message.SECTION_ADDED, User.Message.SECTION_REMOVED, User.Message.FOLLOWING_CHANGED, User.Message.SYNC_FAILED)
                    .bindTo(this)
                    .observeOnMain()
                    .doOnNext { event ->
                        event.section?.let { changedSection ->
                            val remoteId = changedSection.remoteId
                            // Events for other sections are ignored; matching uses the remote id
                            // of the changed section.
                            section?.let { section ->
                                if (section.matchesRemoteId(remoteId)) {
                                    if (event.message == User.Message.SYNC_FAILED) {
                                        // A failed sync only warns and leaves the shown state
                                        // unchanged.
                                        ProgressToast.showWarning(activityBinder, resources.getString(R.string.generic_social_error_message_generic))
                                    } else {
                                        // Reads the follow flag from the event's section, not from
                                        // the stored one.
                                        setFlipperChild(followingButtonFlipper, changedSection.isFollowingAuthor)
                                    }
                                }
                            }
                        }
                    }
                    .subscribe()
        }
    }

    /**
     * Replaces any earlier section; later taps and bus events refer to the new one.
     */
    fun setSection(section: Section) {
        this.section = section
        setFlipperChild(followingButtonFlipper, section.isFollowingAuthor)
    }

    fun setRequireAccount(requireAccount: Boolean) {
        this.requireAccount = requireAccount
        // The fixed width applies whenever no account exists, even when requireAccount is false;
        // only the lock icon also needs requireAccount.
        followButton.layoutParams.width = if (FlipboardManager.instance.user.isFlipboardAccountAbsent)
            resources.getDimensionPixelOffset(R.dimen.search_lock_follow_button_size)
        else
            ViewGroup.LayoutParams.WRAP_CONTENT
        if (FlipboardManager.instance.user.isFlipboardAccountAbsent && requireAccount) {
            val drawable = activityBinder.getDrawableOrThrow(R.drawable.ic_lock_small)
            drawable.colorFilter = ColorUtils.colorFilterFromResource(context, R.color.white)
            val width = drawable.intrinsicWidth.toDouble()
            val height = drawable.intrinsicHeight.toDouble()
            // Scales the lock to 65% of its size, e.g. a 24×24 icon becomes 15×15 since 15.6
            // truncates to 15; setCompoundDrawables keeps these bounds as given.
            drawable.setBounds(0, 0, (width * 0.65).toInt(), (height * 0.65).toInt())
            followButton.setCompoundDrawables(drawable, null, null, null)
        } else {
            followButton.setCompoundDrawables(null, null, null, null)
        }
    }

    /**
     * Stores the listener instead of registering it on the frame, so it fires only from the inner
     * buttons after setFollowing runs.
     */
    override fun setOnClickListener(listener: View.OnClickListener?) {
        clickListener = listener
    }

    fun setButtonGravity(center: Boolean) {
        val params = followingButton.layoutParams as FrameLayout.LayoutParams
        // Centered when asked, otherwise pinned to the end edge and vertically centered.
        params.gravity = if (center) Gravity.CENTER else Gravity.END or Gravity.CENTER_VERTICAL
        followingButton.layoutParams = params
    }

    companion object {
        private const val FOLLOWING = 1
        private const val FOLLOW = 0
    }
}
