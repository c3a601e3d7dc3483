/*
 * A ViewPager whose swiping can be switched off. While disableSwipe is true, both touch handlers
 * return false, so the pager neither takes drags away from its pages nor scrolls on touches it
 * receives itself.
 */
package flipboard.gui.community

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class GroupMemberViewPager : ViewPager {
    var disableSwipe: Boolean = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return if (disableSwipe)
            false
        else
            super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (disableSwipe)
            false
        else
            super.onInterceptTouchEvent(ev)
    }
}
