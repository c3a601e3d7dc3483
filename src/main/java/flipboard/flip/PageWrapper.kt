package flipboard.flip

import android.animation.ObjectAnimator
import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Matrix
import android.view.View
import android.widget.FrameLayout

/**
 * Holds one page of a [FlipView] and draws it folded along its middle line.
 *
 * The page's second half (bottom, or right when flipping sideways) lies at [minAngle]: 0 flat in
 * place, PI turned over onto the first half. Its first half (top, or left) lies at [maxAngle]: PI
 * flat in place, 0 folded down. The page before it carries this page's first half on the back of
 * its turning sheet, which is why [setEndAngle] moves the [next] page's [maxAngle] along. A page is
 * fully in view when its range spans PI/2.
 */
class PageWrapper(val page: View?, requestLayout: Boolean) : FrameLayout(page!!.context) {
    /** Angle of this page's second half (its turning sheet). */
    var minAngle: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    /** Angle of this page's first half. */
    var maxAngle: Float = Math.PI.toFloat()
        set(value) {
            field = value
            invalidate()
        }

    /** The page that lies under this one's sheet. */
    var next: PageWrapper? = null

    /** Whether this page has been turned (by hand or by animation) since it was added. */
    var started = false

    private var orientation = FlipView.Orientation.VERTICAL
    /**
     * ObjectAnimator finds getEndAngle and setEndAngle by the name "endAngle", so renaming either
     * stops the turn. With one value it runs from the current angle to 0 unless new values are
     * set.
     */
    private val animator: ObjectAnimator = ObjectAnimator.ofFloat(this, "endAngle", 0f)
    private val camera = Camera()
    private val matrix = Matrix()

    init {
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        if (requestLayout) {
            addView(page, params)
        } else {
            // Adds the page without requesting layout, for wrappers built while a layout pass
            // runs; -1 appends it.
            addViewInLayout(page, -1, params, true)
        }
        setWillNotDraw(false)
    }

    fun setOrientation(orientation: FlipView.Orientation) {
        this.orientation = orientation
        invalidate()
    }

    /** The animator that turns this page's sheet (it animates [setEndAngle]). */
    fun angleAnimator(): ObjectAnimator = animator

    fun getEndAngle(): Float = minAngle

    /** Turns this page's sheet to the angle, carrying the next page's first half with it. */
    fun setEndAngle(angle: Float) {
        minAngle = angle
        // The sheet and the next page's first half are one surface. At 3PI/4, this page's second
        // half is hidden (past PI/2), and the next page's first half is drawn tilted PI - 3PI/4 =
        // PI/4.
        next?.maxAngle = angle
    }

    /** Whether there is a page under this one's sheet to turn it onto. */
    fun canFlip(): Boolean = next != null

    override fun dispatchDraw(canvas: Canvas) {
        val half = Math.PI.toFloat() / 2
        val vertical = orientation == FlipView.Orientation.VERTICAL
        val w = width.toFloat()
        val h = height.toFloat()
        // First half: in view while it is raised past the middle.
        if (maxAngle > half) {
            // PI - maxAngle makes PI lie flat. For example, maxAngle 3PI/4 tilts the first half 45
            // degrees.
            drawHalf(canvas, true, Math.PI.toFloat() - maxAngle, vertical, w, h)
        }
        // Second half: in view until its sheet passes the middle.
        if (minAngle < half) {
            drawHalf(canvas, false, minAngle, vertical, w, h)
        }
    }

    private fun drawHalf(canvas: Canvas, first: Boolean, angle: Float, vertical: Boolean, w: Float, h: Float) {
        val save = canvas.save()
        if (vertical) {
            if (first) canvas.clipRect(0f, 0f, w, h / 2) else canvas.clipRect(0f, h / 2, w, h)
        } else {
            if (first) canvas.clipRect(0f, 0f, w / 2, h) else canvas.clipRect(w / 2, 0f, w, h)
        }
        // A flat half needs no camera work.
        if (angle != 0f) {
            val degrees = Math.toDegrees(angle.toDouble()).toFloat()
            camera.save()
            // The half turns about the middle line, towards the viewer.
            if (vertical) {
                camera.rotateX(if (first) -degrees else degrees)
            } else {
                camera.rotateY(if (first) degrees else -degrees)
            }
            camera.getMatrix(matrix)
            camera.restore()
            val cx = w / 2
            val cy = h / 2
            // Camera rotates about the origin, so the center is moved there and back to turn the
            // half about the middle line.
            matrix.preTranslate(-cx, -cy)
            matrix.postTranslate(cx, cy)
            canvas.concat(matrix)
        }
        // Every child is drawn once per half, each time clipped to that half.
        super.dispatchDraw(canvas)
        // Drops the clip and rotation, so the other half starts from the plain canvas.
        canvas.restoreToCount(save)
    }
}
