// Stands in for the design library's FloatingActionButton: a round, raised image button in the
// theme's accent colour, showing its icon in the middle.
package android.support.design.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * Always 56 dp across, with no mini size, fabSize or backgroundTint attribute and no show or hide,
 * unlike the design library's button.
 */
public class FloatingActionButton extends ImageButton {
    private final int mSize;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        mSize = (int) (56 * density);
        if (getBackgroundTintList() == null) {
            TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
            setBackgroundTintList(ColorStateList.valueOf(a.getColor(0, 0xFFFF4081)));
            a.recycle();
        }
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFFFFFFFF);
        setBackground(circle);
        setScaleType(ImageView.ScaleType.CENTER);
        setElevation(6 * density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.min(resolveSize(mSize, widthMeasureSpec), resolveSize(mSize, heightMeasureSpec));
        setMeasuredDimension(size, size);
    }
}
