/*
 * Lays out magazine tiles three per row, each the same size with a fixed aspect ratio, and fills
 * itself from a list of magazines. setMagazines replaces all children with up to maxTiles tiles,
 * each opening its magazine on tap; onMeasure sizes every child from the width and records the
 * spacing that onLayout then uses to place children row by row. setMaxRows changes the cap only
 * for later setMagazines calls.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import flipboard.app.R;
import flipboard.model.Magazine;
import flipboard.service.ConfigAccessor;
import flipboard.toolbox.DisplayUtil;
import flipboard.util.ImageLoader;
import flipboard.util.NavigationHelper;

import java.util.List;

/**
 * Arranges magazine tiles in a 3xN grid based on preset calculations of tile size.
 */
public class StaticMagazineGrid extends MarginViewGroup {

    /**
     * Cap on the tiles setMagazines adds; setMaxRows sets it to three times the row count.
     */
    private int maxTiles = 12; // 4 rows, 3 columns max
    private int spacing;

    public StaticMagazineGrid(Context context) {
        super(context);
    }

    public StaticMagazineGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StaticMagazineGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width divided by height, so each tile is taller than wide: height is width / 0.8.
        float aspectRatio = 0.8f;

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int childCount = getChildCount();
        spacing = DisplayUtil.dpToPixels(getContext(), 2.0f);
        // Two gaps separate three columns, so two spacings come off the width before it is split.
        int availableContentWidth = widthSize - spacing * 2;
        int childWidth = availableContentWidth / 3;
        // Example: width 300 and spacing 4 give available 292, child width 97 and child height
        // (int)(97 / 0.8) = 121; seven children then make 3 rows and a height of 3 * 121 + 2 * 4 =
        // 371.
        int childHeight = (int) (childWidth / aspectRatio);
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }
        // Ceiling division by three: 1 to 3 children make one row, 4 make two.
        int rows = (childCount + 2) / 3;
        // With no children rows is 0, which gives a height of 0.
        int heightSize = rows == 0 ? 0 : rows * childHeight + spacing * (rows - 1);
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Child i goes to column i % 3 and row i / 3; for i = 4 that is column 1, row 1, one
            // tile width plus spacing from the left and top padding.
            int left = paddingLeft + (i % 3) * (childWidth + spacing);
            int top = paddingTop + (i / 3) * (childHeight + spacing);
            child.layout(left, top, left + childWidth, top + childHeight);
        }
    }

    /**
     * Adds a new MagazineTileView for the given magazine with the given click listener.
     */
    private void addMagazineTile(Magazine magazine, View.OnClickListener clickListener) {
        View magazineView = new MagazineTileView(getContext());
        addView(magazineView);
        FLMediaView image = (FLMediaView) magazineView.findViewById(R.id.magazine_tile_image);
        String bestFitUrl = magazine.image == null ? ConfigAccessor.getConfig().getDefaultMagazineImageURLString() : magazine.image.getBestFitUrl(image.getMeasuredWidth(), image.getMeasuredHeight());
        ImageLoader.with(getContext()).load(bestFitUrl).into(image);
        ((FLTextView) magazineView.findViewById(R.id.magazine_tile_title)).setText(magazine.title);
        magazineView.setTag(magazine);
        magazineView.setOnClickListener(clickListener);

    }

    /**
     * Fills the content area of the grid with the items in the passed list,
     * up to three per row for the rows set with {@link #setMaxRows}.
     */
    public void setMagazines(List<Magazine> magazines) {
        removeAllViews();
        int magazineCount = magazines.size();
        // Magazines beyond the cap are dropped; an empty list leaves the grid with no children.
        int numMagazinesToShow = Math.min(maxTiles, magazineCount);
        for (int i = 0; i < numMagazinesToShow; i++) {
            final Magazine magazine = magazines.get(i);
            addMagazineTile(magazine, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NavigationHelper.openMagazine(getContext(), magazine, "social_card");
                }
            });
        }
    }

    public void setMaxRows(int rows) {
        // Takes effect on the next setMagazines call; tiles already added stay.
        this.maxTiles = rows * 3;
    }
}
