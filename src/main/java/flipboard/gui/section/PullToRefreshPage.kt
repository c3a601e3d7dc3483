/*
 * Shows a rotating arrow and a text label inside a RelativeLayout. The label's two text resource
 * ids are set to defaults by every constructor and may be replaced by callers. setWillRefresh is
 * the only method that changes the view. It runs only when the state actually flips, rotating the
 * arrow half a turn and swapping the label between the two ids.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import flipboard.core.res.R
import flipboard.gui.FLTextView
import flipboard.gui.bindView

class PullToRefreshPage : RelativeLayout {
    private val arrowView: View by bindView(R.id.pull_to_refresh_arrow)
    val textView: FLTextView by bindView(R.id.pull_to_refresh_text)

    /**
     * Changing either id does not update the label by itself; the new text appears only on the
     * next state change in setWillRefresh.
     */
    var stateNotOverFlipTextId: Int
    var stateOverFlipTextId: Int

    /**
     * Starts false, matching the arrow's unrotated pose and the not-over-flip text.
     */
    private var willRefresh: Boolean = false

    constructor(context: Context) : super(context) {
        stateNotOverFlipTextId = R.string.flip_down_to_refresh
        stateOverFlipTextId = R.string.release_to_refresh
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        stateNotOverFlipTextId = R.string.flip_down_to_refresh
        stateOverFlipTextId = R.string.release_to_refresh
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        stateNotOverFlipTextId = R.string.flip_down_to_refresh
        stateOverFlipTextId = R.string.release_to_refresh
    }

    fun setWillRefresh(willRefresh: Boolean) {
        // Repeated calls with the same value are ignored. This keeps the relative rotateBy
        // animations paired: two true calls in a row would otherwise turn the arrow a full 360
        // degrees while the text still said release.
        if (willRefresh != this.willRefresh) {
            this.willRefresh = willRefresh
            if (willRefresh) {
                // rotationBy is relative to the current angle, so +180 and -180 cancel and the
                // arrow returns to its starting pose.
                arrowView.animate().rotationBy(180f).setDuration(300).start()
                textView.setText(stateOverFlipTextId)
            } else {
                arrowView.animate().rotationBy(-180f).setDuration(300).start()
                textView.setText(stateNotOverFlipTextId)
            }
        }
    }
}
