/*
 * Draws a filled triangle sized from triangleBase and triangleHeight. The triangle points one of
 * four ways, with its tip centred or pushed to one edge. updatePath resolves relative START and
 * END values against the layout direction, and onDraw rebuilds the path if that direction has
 * changed since. Only the up and right shapes are built directly; down and left reuse them and are
 * drawn rotated 180 degrees about the view centre, which is why their alignment cases are
 * mirrored. onMeasure reports the triangle's own size and ignores the parent's constraints.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import flipboard.resources.R

class TriangleView : View {
    private var triangleBase = 0
    private var triangleHeight = 0
    private var pointDirection = PointDirection.UP
    /**
     * Set by updatePath; true only when the resolved direction is DOWN or LEFT.
     */
    private var rotate180 = true
    private var pointAlignment = PointAlignment.CENTER
    /**
     * The layout direction the current path was built for. It stays -1 only until a constructor
     * first runs updatePath.
     */
    private var lastLayoutDirection = -1

    enum class PointDirection(private val relative: Boolean = false) {
        UP,
        DOWN,
        LEFT,
        RIGHT,
        START(true),
        END(true);

        fun isRelative() = relative

        /**
         * For example, START becomes RIGHT in RTL and LEFT in LTR; absolute values pass through
         * unchanged.
         */
        fun toAbsoluteDirection(rtl: Boolean): PointDirection = when (this) {
            START -> if (rtl) RIGHT else LEFT
            END -> if (rtl) LEFT else RIGHT
            else -> this
        }
    }

    internal enum class PointAlignment(private val relative: Boolean = false) {
        CENTER,
        TOP,
        BOTTOM,
        LEFT,
        RIGHT,
        START(true),
        END(true);

        fun isRelative() = relative

        fun toAbsoluteAlignment(rtl: Boolean): PointAlignment = when (this) {
            START -> if (rtl) RIGHT else LEFT
            END -> if (rtl) LEFT else RIGHT
            else -> this
        }
    }

    /**
     * Until fillColor is read or setFillColor is called, the colour is Paint's own default.
     */
    private val fillPaint = Paint().apply { style = Paint.Style.FILL }
    private val path = Path()

    constructor(context: Context) : super(context) {
        updatePath()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs)
        updatePath()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        readAttributes(context, attrs)
        updatePath()
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        // Each attribute falls back to the field's current value. The XML integer is used as the
        // enum ordinal, so the attribute values must follow declaration order. An out-of-range
        // index, including the -1 returned for a missing attribute, yields UP or CENTER through
        // getOrElse.
        context.obtainStyledAttributes(attrs, R.styleable.TriangleView, 0, 0).apply {
            try {
                fillPaint.color = getColor(R.styleable.TriangleView_fillColor, fillPaint.color)
                triangleBase = getDimensionPixelSize(R.styleable.TriangleView_triangleBase, triangleBase)
                triangleHeight = getDimensionPixelSize(R.styleable.TriangleView_triangleHeight, triangleHeight)
                pointDirection = PointDirection.values().getOrElse(getInt(R.styleable.TriangleView_pointDirection, -1)) { PointDirection.UP }
                pointAlignment = PointAlignment.values().getOrElse(getInt(R.styleable.TriangleView_pointAlignment, -1)) { PointAlignment.CENTER }
            } finally {
                recycle()
            }
        }
    }

    fun setFillColor(fillColor: Int) {
        // Does not invalidate, so a view already on screen shows the new colour only at its next
        // redraw.
        fillPaint.color = fillColor
    }

    /**
     * Remeasures as well as rebuilding the path, because up/down and left/right swap width and
     * height.
     */
    fun setPointDirection(pointDirection: PointDirection) {
        if (this.pointDirection != pointDirection) {
            this.pointDirection = pointDirection
            updatePath()
            requestLayout()
            invalidate()
        }
    }

    private fun updatePath() {
        lastLayoutDirection = layoutDirection
        val isRtl = lastLayoutDirection == View.LAYOUT_DIRECTION_RTL
        val pointDirection = pointDirection.toAbsoluteDirection(isRtl)
        val pointAlign = pointAlignment.toAbsoluteAlignment(isRtl)

        var distance = triangleBase.toFloat()
        val height = triangleHeight.toFloat()

        path.reset()

        // For example, UP with base 20, height 10 and CENTER: the base edge runs from (0,10) to
        // (20,10) and the tip sits at (10,0).
        if (pointDirection == PointDirection.UP || pointDirection == PointDirection.DOWN) {
            // absolute up/down
            path.moveTo(0f, height)
            path.lineTo(distance, height)

            // For DOWN, the LEFT and RIGHT tip positions are swapped to undo the later 180-degree
            // rotation. DOWN with LEFT puts the tip at x = base, which ends up on the left after
            // rotation. TOP, BOTTOM and CENTER all centre the tip.
            distance = when (pointAlign) {
                PointAlignment.LEFT -> if (pointDirection == PointDirection.DOWN) distance else 0f
                PointAlignment.RIGHT -> if (pointDirection == PointDirection.DOWN) 0f else distance
                else -> distance / 2
            }
            path.lineTo(distance, 0f)
        } else {
            // absolute left/right
            path.moveTo(0f, 0f)
            path.lineTo(0f, distance)

            // The same mirroring applies for LEFT. LEFT, RIGHT and CENTER alignments centre the
            // tip here.
            distance = when (pointAlign) {
                PointAlignment.TOP -> if (pointDirection == PointDirection.LEFT) distance else 0f
                PointAlignment.BOTTOM -> if (pointDirection == PointDirection.LEFT) 0f else distance
                else -> distance / 2
            }
            path.lineTo(height, distance)
        }

        path.close()

        // pointing to the left or down is drawn as the same path rotated 180 degrees
        rotate180 = pointDirection == PointDirection.DOWN || pointDirection == PointDirection.LEFT
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Uses the unresolved direction. START and END fall into the else branch, which gives the
        // width and height their resolved LEFT or RIGHT need.
        when (pointDirection) {
            PointDirection.UP, PointDirection.DOWN -> setMeasuredDimension(triangleBase, triangleHeight)
            else -> setMeasuredDimension(triangleHeight, triangleBase)
        }
    }

    override fun onDraw(canvas: Canvas) {
        // only rebuild the path if the layout direction changed
        if (pointDirection.isRelative() || pointAlignment.isRelative()) {
            if (lastLayoutDirection != layoutDirection) {
                updatePath()
            }
        }
        val width = measuredWidth
        val height = measuredHeight
        // Rotating about the measured centre maps the up or right shape onto down or left. save
        // and restore keep the rotation from affecting anything drawn later on this canvas.
        if (rotate180) {
            canvas.save()
            canvas.rotate(180f, width / 2f, height / 2f)
        }
        canvas.drawPath(path, fillPaint)
        if (rotate180) {
            canvas.restore()
        }
    }
}
