/*
 * Both methods work from how far the sheet has been dragged. transformView turns the dragged
 * fraction of the total height into translation, scale, alpha and a blended color. a returns a
 * separate value based only on the distance past the peek height.
 */
package flipboard.util

import android.animation.ArgbEvaluator
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.c

/**
 * Moves and scales the content view, fades the other views and blends the background color as
 * the sheet is dragged.
 */
internal class BottomSheetSlideCallback(
        private val contentView: View,
        private val translateX: Float,
        private val translateY: Float,
        private val targetScale: Float,
        private val views: List<View>,
        private val colorDrawable: ColorDrawable,
        private val argbEvaluator: ArgbEvaluator,
        private val startColor: Int,
        private val endColor: Int
) : c {

    override fun transformView(totalHeightMoved: Float, progress: Float, totalHeight: Float, bottomSheetLayout: BottomSheetLayout, view: View) {
        // p2 is the dragged fraction, capped at 1. For example, 300 of 600 px gives 0.5, so the
        // translation is half of translateX and translateY, and the scale is 1 - (1 - 0.8) * 0.5 =
        // 0.9 for a target of 0.8.
        val p2 = Math.min(totalHeightMoved / totalHeight, 1.0f)
        contentView.translationX = translateX * p2
        contentView.translationY = translateY * p2
        contentView.scaleX = 1 - (1 - targetScale) * p2
        contentView.scaleY = 1 - (1 - targetScale) * p2
        for (v in views) {
            v.alpha = 1 - p2
        }
        // ArgbEvaluator blends each channel, giving startColor at 0 and endColor at 1; its Object
        // result must be cast to Int.
        colorDrawable.setColor(argbEvaluator.evaluate(p2, startColor, endColor) as Int)
    }

    override fun a(totalHeightMoved: Float, progress: Float, peekHeight: Float, bottomSheetLayout: BottomSheetLayout, view: View): Float {
        // A drag at or below peekHeight gives 0. For example, height 1000, peek 400 and moved 700
        // give 300 / 600 = 0.5, which is returned as 0.35.
        val ratio = Math.max(totalHeightMoved - peekHeight, 0f) / (bottomSheetLayout.height - peekHeight)
        return ratio * 0.7f
    }
}
