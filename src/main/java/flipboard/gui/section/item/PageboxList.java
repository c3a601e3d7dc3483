/*
 * Lays out a pagebox as a vertical list. A background view fills the measured area, a header shows
 * either a logo or a title, and below it comes one row per sidebar item. setPagebox applies the
 * colors from the render hints and builds the rows. onMeasure fits rows until the height runs out,
 * and onLayout stops at the first row that got no height.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.model.FeedItem;
import flipboard.model.SidebarGroup;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.ColorUtils;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PageboxList extends ViewGroup implements PageboxItem {
	private List<View> rowViews = new ArrayList<View>(10);

	private ImageView logoView;
	private FLStaticTextView titleView;
	private View dividerView;

	private View backgroundView;

	private View headerView;

	private FeedItem item;

	/**
	 * Kept from bindItem so setPagebox can mark the row for the current section. bindItem must
	 * therefore run before setPagebox.
	 */
	private Section section;

	public PageboxList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		backgroundView = findViewById(R.id.background);
		headerView = findViewById(R.id.header);
		titleView = (FLStaticTextView) findViewById(R.id.title);
		logoView = (ImageView) findViewById(R.id.logo);
		dividerView = findViewById(R.id.divider);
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
	public void bindItem(Section s, FeedItem fi) {
		item = fi;
		section = s;
	}

	@Override
	public FeedItem getItem() {
		return item;
	}

	@Override
	public void setActionClickListener(int id, OnClickListener l) {

	}

	@Override
	public void setPagebox(SidebarGroup fi) {
		SidebarGroup.RenderHints renderHints = fi.getPageboxHints();
		if (renderHints.backgroundColor != null) {
			backgroundView.setBackgroundColor(ColorUtils.parseHexColor(renderHints.backgroundColor));
		}
		// A logo image replaces the title. Without one, the title text is shown, colored when the
		// hints give a title color.
		String logoUrl =
				renderHints.logoImage != null
						? renderHints.logoImage.getImage()
						: null;
		if (logoUrl != null) {
			ImageLoader.with(getContext()).loadUrl(logoUrl).intoImageView(logoView);
			logoView.setVisibility(VISIBLE);
			titleView.setVisibility(GONE);
		} else {
			titleView.setText(fi.title);
			if (renderHints.titleColor != null) {
				titleView.setTextColor(ColorUtils.parseHexColor(renderHints.titleColor));
			}
		}

		if (renderHints.dividerColor != null) {
			dividerView.setBackgroundColor(ColorUtils.parseHexColor(renderHints.dividerColor));
		}

		for (FeedItem item : fi.items) {
			item.setSidebarType("pageboxList");
			View rowView = View.inflate(getContext(), R.layout.item_pagebox_list_row, null);
			FLMediaView avatar = (FLMediaView) rowView.findViewById(R.id.avatar);
			String imageUrl = item.getImageUrl();
			// The avatar is shown only when the item has an image URL and the hints allow images.
			if (imageUrl != null && renderHints.showImages) {
				ImageLoader.with(getContext()).loadUrl(imageUrl).into(avatar);
				avatar.setVisibility(VISIBLE);
			}
			FLStaticTextView tv = (FLStaticTextView) rowView.findViewById(R.id.title);
			tv.setText(item.getTitle());
			if (renderHints.textColor != null) {
				tv.setTextColor(ColorUtils.parseHexColor(renderHints.textColor));
			}
			// The row whose item matches the current section's remote id gets a bold title, and
			// its click listener is cleared.
			if (item.getRemoteid() != null && item.getRemoteid().equals(section.getRemoteId())) {
				tv.setTypeface(FlipboardManager.getInstance().getBold());
				rowView.setOnClickListener(null);
			}
			View dividerView = rowView.findViewById(R.id.divider);
			if (renderHints.dividerColor != null) {
				dividerView.setBackgroundColor(ColorUtils.parseHexColor(renderHints.dividerColor));
			}

			rowView.setTag(item);
			addView(rowView);
			rowViews.add(rowView);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int spareHeight = height - getPaddingBottom() - getPaddingTop();
		int wrapSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		// The background takes the incoming specs as they are. The header and rows get its
		// measured width minus the horizontal padding, and their height is unbounded.
		backgroundView.measure(widthMeasureSpec, heightMeasureSpec);
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(backgroundView.getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
		headerView.measure(widthMeasureSpec, wrapSpec);
		spareHeight -= headerView.getMeasuredHeight();
		boolean outOfSpace = false;
		// Rows are measured at their natural height until the spare height goes negative. For
		// example, with 300 px spare, a 60 px header and 100 px rows, the third row drives it to
		// -60, so that row is measured to 0 x 0 and the loop ends.
		for (int i = 0; i < rowViews.size() && !outOfSpace; i++) {
			View row = rowViews.get(i);
			row.measure(widthMeasureSpec, wrapSpec);
			spareHeight -= row.getMeasuredHeight();
			outOfSpace = (spareHeight < 0);
			if (outOfSpace) {
				row.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		backgroundView.layout(left, top, left + backgroundView.getMeasuredWidth(), top + backgroundView.getMeasuredHeight());
		headerView.layout(left, top, left + headerView.getMeasuredWidth(), top + headerView.getMeasuredHeight());

		top += headerView.getMeasuredHeight();
		for (View row : rowViews) {
			// The zero-height row set in onMeasure marks the end of the list, so it and all rows
			// after it are left unplaced.
			if (row.getMeasuredHeight() <= 0) {
				break;
			}
			row.layout(left, top, left + row.getMeasuredWidth(), top + row.getMeasuredHeight());
			top += row.getMeasuredHeight();
		}
	}

	@Override
	public View getView() {
		return this;
	}
}
