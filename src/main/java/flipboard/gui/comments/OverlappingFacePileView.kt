package flipboard.gui.comments

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import flipboard.gui.FLMediaView
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindDimen
import flipboard.gui.section.SectionCoverUtils
import flipboard.resources.Resources2
import flipboard.toolbox.LazyValue

/**
 * A view that draws a horizontal list of face images that overlap each other.
 * The width may shrink to avoid clipping the avatars at the end
 */
class OverlappingFacePileView : MarginViewGroup {

    /* All children should either be hidden (View.GONE) or at the same top position. */
    private val avatarSpacing get() = avatarSize - avatarOverlap
    private val avatarViewList = ArrayList<FLMediaView>()
    var avatarSize: Int by LazyValue { resources.getDimensionPixelSize(Resources2.Dimen.facepile_avatar_size) }
    var facePileBorderColor = 0xFFFFFFFF.toInt()
        set(value) {
            field = value
        }
    private var avatarOverlap: Int by LazyValue { resources.getDimensionPixelSize(Resources2.Dimen.facepile_overlap) }
    private val borderThicknessPx by bindDimen(Resources2.Dimen.facepile_border_thickness)

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    class FaceItem(
            val displayName: String,
            val imageUrl: String?)

    var facePileList: List<FaceItem> = listOf()
        set(value) {
            field = value
            // Add more avatar image views as necessary (up to 20 total)
            val membersCount = value.size.coerceAtMost(20)
            // Views are only added, never removed, so a shorter list hides the surplus instead.
            repeat(membersCount - avatarViewList.size) {
                val avatarView = FLMediaView(context).apply {
                    layoutParams = ViewGroup.MarginLayoutParams(avatarSize, avatarSize)
                }
                avatarViewList += avatarView
                addView(avatarView)
            }
            // Update avatar images as necessary
            avatarViewList.forEachIndexed { index, flMediaView ->
                if (index < membersCount) {
                    flMediaView.visibility = View.VISIBLE
                    val faceItem = value[index]
                    SectionCoverUtils.loadAvatarImage(context, faceItem.displayName, faceItem.imageUrl,
                            flMediaView, avatarSize, borderThicknessPx, facePileBorderColor)
                } else {
                    flMediaView.visibility = View.GONE
                }
            }
            requestLayout()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = (MeasureSpec.getSize(widthMeasureSpec) - paddingRight - paddingLeft).coerceAtLeast(0)
        // The first avatar takes its full size, every following one only adds the spacing
        val maxVisibleCount = (maxWidth - avatarOverlap) / avatarSpacing

        val avatarCount = avatarViewList.size
        for (i in 0 until avatarCount) {
            val view = avatarViewList[i]
            // Avatars hidden here are shown again once they fit, as long as they hold a face from
            // facePileList.
            if (i >= maxVisibleCount) {
                // Hide the avatars that don't fit
                view.visibility = View.GONE
            } else if (i < facePileList.size) {
                view.visibility = View.VISIBLE
            }
            if (view.visibility != View.GONE) {
                view.measureChildNoMargins(widthMeasureSpec, heightMeasureSpec)
            }
        }

        // Width comes from the total view count, not the visible one; with no views this is -1 and
        // the width drops below avatarSize.
        val visibleViewCount = avatarCount.coerceAtMost(maxVisibleCount)
        setMeasuredDimension(
                avatarSize + avatarSpacing * (visibleViewCount - 1) + paddingLeft + paddingRight,
                avatarSize + paddingTop + paddingBottom)
    }

    override fun onLayout(change: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Each visible avatar starts one spacing after the previous, so neighbours overlap by
        // avatarOverlap.
        var childLeft = paddingLeft
        val childTop = paddingTop
        val childBottom = bottom - top - paddingBottom
        avatarViewList.forEach { view ->
            if (view.visibility != View.GONE) {
                layoutVerticalTop(view, childLeft, childTop, childBottom, Gravity.CENTER)
                // Move to the next child
                childLeft += avatarSpacing
            }
        }
    }

    companion object
}
