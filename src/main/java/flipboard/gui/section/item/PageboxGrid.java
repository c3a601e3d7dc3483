/*
 * Lays out a pagebox as an optional header followed by a grid of equal-sized tiles. setPagebox
 * inflates one tile per sidebar item, and onMeasure fits as many rows and columns as the space
 * allows from the dimension resources. Tiles past that capacity are set to GONE, and onLayout
 * places the visible ones in rows. The header absorbs whatever height the grid leaves over.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.SidebarGroup;
import flipboard.service.Section;
import flipboard.toolbox.DisplayUtil;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PageboxGrid extends ViewGroup implements PageboxItem {
	private int columns;

	/**
	 * Holds the tiles in item order. Measure and layout both read this list, and the position in
	 * it decides which tiles stay visible.
	 */
	private List<View> tileViews = new ArrayList<>(10);

	/**
	 * These are the minimum tile sizes used to count rows and columns. The actual tile size is
	 * stretched to fill the width and height.
	 */
	private final int tileWidth;
	private int tileHeight;
	private final int margin;
	private FeedItem item;
	private FLTextView descriptionView;
	private FLTextView titleView;
	private View headerView;

	public PageboxGrid(Context context, AttributeSet attrs) {
		super(context, attrs);

		tileWidth = getResources().getDimensionPixelSize(R.dimen.section_pagebox_grid_tile_width);
		tileHeight = getResources().getDimensionPixelSize(R.dimen.section_pagebox_grid_tile_height);
		margin = getResources().getDimensionPixelSize(R.dimen.section_pagebox_grid_margin);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		descriptionView = (FLTextView) findViewById(R.id.pagebox_grid_description);
		titleView = (FLTextView) findViewById(R.id.pagebox_grid_title);
		headerView = findViewById(R.id.header);
	}

	@Override
	public void bindItem(Section s, FeedItem fi) {
		item = fi;
	}

	@Override
	public FeedItem getItem() {
		return item;
	}

	@Override
	public void setActionClickListener(int id, OnClickListener l) {
		// do nothing
	}

	@Override
	public void setPagebox(SidebarGroup fi) {
		DisplayUtil.setTextOrGone(titleView, fi.title);
		DisplayUtil.setTextOrGone(descriptionView, fi.description);

		// Each tile is tagged with its item, and the sponsored marker is shown only for sponsored
		// items. A cover image is loaded only when it has a valid URL.
		for (FeedItem item : fi.items) {
			item.setSidebarType("pageboxGrid");
			View tileView = View.inflate(getContext(), R.layout.item_pagebox_grid_tile, null);
			FLTextView tv = (FLTextView) tileView.findViewById(R.id.title);
			FLMediaView iv = (FLMediaView) tileView.findViewById(R.id.image);
			tv.setText(item.getTitle());
			Image image = item.getCoverImage();
			if (image != null && image.hasValidUrl()) {
				ImageLoader.with(getContext()).load(image).into(iv);
			}
			tileView.setTag(item);
			if (item.getSponsored()) {
				tileView.findViewById(R.id.sponsoredView).setVisibility(VISIBLE);
			}
			tileViews.add(tileView);
			addView(tileView);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		width -= getPaddingLeft() + getPaddingRight();
		height -= getPaddingTop() + getPaddingBottom();
		int fullHeight = height;
		// The header is measured at its natural height only when the title or description is
		// visible, and that height is taken from the space left for tiles.
		if (titleView.getVisibility() == VISIBLE || descriptionView.getVisibility() == VISIBLE) {
			headerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			height -= headerView.getMeasuredHeight();
		}

		// Column and row counts are at least one. For example, 700 px width with 150 px tiles and
		// a 10 px margin gives 700 / 160 = 4 columns, and each tile becomes (700 - 3 * 10) / 4 =
		// 167 px wide.
		columns = Math.max(1, width / (tileWidth + margin));
		int rows = Math.max(1, height / (tileHeight + margin));
		int w = ((width - (columns - 1) * margin) / columns);
		int h = ((height - (rows - 1) * margin) / rows);
		int widthSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);

		int maxTilesUsed = columns * rows;
		// Only the first columns * rows tiles are measured and shown. With 4 columns, 2 rows and
		// 10 items, the last 2 items are set to GONE.
		int tilesUsed = Math.min(maxTilesUsed, tileViews.size());

		for (int i = 0; i < tileViews.size(); i++) {
			View tile = tileViews.get(i);
			if (i < tilesUsed) {
				tile.setVisibility(VISIBLE);
				tile.measure(widthSpec, heightSpec);
			} else {
				tile.setVisibility(GONE);
			}
		}

		// The header is measured again at the full height minus the height of the grid rows, so
		// rounding leftovers and unused rows go to the header instead of the gap below the grid.
		if (headerView.getMeasuredHeight() > 0) {
			int measuredHeight = (rows * h) + ((rows - 1) * margin);
			headerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(fullHeight - measuredHeight, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		int top = getPaddingTop();

		if (headerView.getMeasuredHeight() != 0) {
			headerView.layout(left, top, left + headerView.getMeasuredWidth(), top + headerView.getMeasuredHeight());
			top += headerView.getMeasuredHeight();
		}

		int count = 0;
		// Places the visible tiles row by row. After every columns-th tile, left goes back to the
		// padding and top moves down one tile height plus the margin.
		for (View tile : tileViews) {
			if (tile.getVisibility() == VISIBLE) {
				tile.layout(left, top, left + tile.getMeasuredWidth(), top + tile.getMeasuredHeight());
				count++;
				if ((count % columns) == 0) {
					top += tile.getMeasuredHeight() + margin;
					left = getPaddingLeft();
				} else {
					left += tile.getMeasuredWidth() + margin;
				}
			}
		}
	}

	@Override
	public boolean setTopOffset(int offset) {
		return false;
	}

	@Override
	public boolean isCollapsible() {
		return false;
	}

	@Override
	public View getView() {
		return this;
	}
}
