/*
 * Lays out first-run category tiles in a fixed grid whose row and column counts come from screen
 * width and orientation. addCategoryTile inflates one tile per FirstRunSection, fills in a missing
 * selected-image name, and calls bindTileState. bindTileState sets the checkmark overlay, title
 * colour, gradient and a grayscale filter for unselected tiles, then loads the tile image from a
 * CDN URL. onMeasure gives every child the same exact size. onLayout places children row by row
 * and centres the block, using the margin stored during measure.
 */
package flipboard.gui.firstrun;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.resources.Resources2.ColorRes;
import flipboard.resources.Resources2.Dimen;
import flipboard.resources.Resources2.DrawableRes;
import flipboard.resources.Resources2.Id;
import flipboard.resources.Resources2.Layout2;
import flipboard.gui.FLStaticTextView;
import flipboard.model.FirstRunSection;
import flipboard.util.ImageLoader;

public class SelectCategoriesGrid extends ViewGroup {
    private int tileMargin;
    private int columnCount;
    private int rowCount;
    /**
     * The field is static so the static bindTileState can use it. Each new grid rebuilds it with
     * the same values.
     */
    private static ColorMatrixColorFilter grayscaleFilter;
    private boolean compactLayout;

    public SelectCategoriesGrid(Context context, AttributeSet attrs) {
        super(context, attrs);

        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 turns the image gray, and the concatenated scale multiplies alpha by 0.4.
        // Unselected tiles therefore appear as faded grayscale.
        cm.setSaturation(0.f);
        final float scale = 0.4f;
        ColorMatrix cmD = new ColorMatrix();
        cmD.setScale(1.f, 1.f, 1.f, scale);
        cm.postConcat(cmD);
        grayscaleFilter = new ColorMatrixColorFilter(cm);
        compactLayout = false;

        // Narrow screens, under 600dp smallest width, get 6 rows by 3 columns and hide the
        // overlay. Wider screens get 3x6 in landscape or 5x4 otherwise.
        if (context.getResources().getConfiguration().smallestScreenWidthDp < 600) {
            rowCount = 6;
            columnCount = 3;
            compactLayout = true;
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rowCount = 3;
            columnCount = 6;
        } else {
            rowCount = 5;
            columnCount = 4;
        }

    }

    /**
     * Add a category tile for the given FirstRunSection.
     */
    public void addCategoryTile(final FirstRunSection section, boolean isSelected, final OnClickListener listener) {
        View tile = inflate(getContext(), Layout2.first_run_category_tile, null);
        tile.setTag(section);

        tile.setOnClickListener(listener);

        // Ensure the selected image name
        if (section.selectedImageName == null && section.maskImageName != null) {
            // A mask image name is turned into its active form when none is given. For example,
            // "food-mask.png" becomes "food-active.png".
            section.selectedImageName = section.maskImageName.replace("mask", "active");
        }

        FLStaticTextView title = (FLStaticTextView) tile.findViewById(Id.first_run_tile_title);
        title.setText(section.title);

        addView(tile);

        if (compactLayout) {
            ImageView overlayView = (ImageView) tile.findViewById(Id.first_run_tile_overlay);
            // This runs before bindTileState, which sets the overlay image but never its
            // visibility, so the overlay stays hidden in compact layout.
            overlayView.setVisibility(View.GONE);
        }

        bindTileState(getContext(), tile, title, section, isSelected);
    }

    public static void bindTileState(final Context context, View tile, final FLStaticTextView title, final FirstRunSection section, boolean isSelected) {
        ImageView overlayView = (ImageView) tile.findViewById(Id.first_run_tile_overlay);
        if (isSelected) {
            overlayView.setImageResource(DrawableRes.cat_checkmark);
            title.setTextColor(ContextCompat.getColor(context, ColorRes.text_white));
        } else {
            overlayView.setImageDrawable(null);
            title.setTextColor(ContextCompat.getColor(context, ColorRes.black));
        }

        // Load the tile image, replacing dashes with underscores and dropping the file extension
        ImageView imageView = (ImageView) tile.findViewById(Id.first_run_tile_image);

        String imageName = null;
        if (section.selectedImageName != null) {
            imageName = section.selectedImageName.replaceAll("-", "_");
            // Replacing "-" with "_" keeps the length the same, so cutting at the original length
            // minus 4 drops a four-character extension. For example, "food-active.png" becomes
            // "food_active".
            imageName = imageName.substring(0, section.selectedImageName.length() - 4);
        }

        if (imageName != null) {
            View gradientView = tile.findViewById(Id.tile_gradient);
            if (isSelected) {
                imageView.setColorFilter(null);
                gradientView.setBackgroundResource(DrawableRes.gradient_top_half);
            } else {
                // The same static filter is shared by every unselected tile.
                imageView.setColorFilter(grayscaleFilter);
                gradientView.setBackgroundResource(DrawableRes.gradient_top_half_white);
            }

            ImageLoader.with(context).
                    placeholder(ColorRes.gray_medium).
                    load("https://cdn.example/android_assets/" + imageName + ".webp").into(imageView);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Base assumption - all tiles that are children will have the same width and height; simplifies computation
        tileMargin = getResources().getDimensionPixelSize(Dimen.category_chooser_tile_margin);
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        int children = getChildCount();

        // The margins between columns are removed before dividing. For example, width 1080, margin
        // 10 and 3 columns give (1080 - 20) / 3 = 353 per tile.
        int computedChildWidth = (maxWidth  - tileMargin * (columnCount - 1)) / columnCount;
        int computedChildHeight = (maxHeight - tileMargin * (rowCount - 1))/ rowCount;

        int childSpecWidth = MeasureSpec.makeMeasureSpec(computedChildWidth, MeasureSpec.EXACTLY);
        int childSpecHeight = MeasureSpec.makeMeasureSpec(computedChildHeight, MeasureSpec.EXACTLY);

        for (int x = 0; x < children; x++) {
            View child = getChildAt(x);
            child.measure(childSpecWidth, childSpecHeight);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int children = getChildCount();
        int totalWidth = r - l;
        int totalHeight = b - t;

        // The first child's measured size stands for all tiles, which holds because onMeasure gave
        // every child the same spec.
        int allChildWidth = columnCount * getChildAt(0).getMeasuredWidth();
        // Half of the leftover space goes on each side to centre the grid. With the numbers above,
        // (1080 - 1059 - 20) / 2 = 0 after integer division.
        int hGapSize = (totalWidth - allChildWidth - tileMargin * (columnCount - 1)) / 2;

        int allChildHeight = rowCount * getChildAt(0).getMeasuredHeight();
        int vGapSize = (totalHeight - allChildHeight - tileMargin * (rowCount - 1)) / 2;

        for (int x = 0; x < children; x++) {
            // Children fill row by row. With 3 columns, child 4 goes to row 1, column 1.
            int col = x % columnCount;
            int row = x / columnCount;

            int childLeft = hGapSize + col * (getChildAt(x).getMeasuredWidth() + tileMargin);
            int childTop  = vGapSize + row * (getChildAt(x).getMeasuredHeight() + tileMargin);
            int childRight = childLeft + getChildAt(x).getMeasuredWidth();
            int childBottom = childTop + getChildAt(x).getMeasuredHeight();

            getChildAt(x).layout(childLeft, childTop, childRight, childBottom);
        }
    }
}
