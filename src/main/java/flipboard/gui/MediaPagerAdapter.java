/*
 * Shows one image per item in a ViewPager; subclasses supply only getImage to turn an item into an
 * Image. Items are copied into the adapter's own list at construction. Each page is a new
 * FLMediaView on a black background, attached by createPage and detached by destroyItem, and
 * viewCache tracks the live page for each position.
 */
package flipboard.gui;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import flipboard.resources.Resources2.ColorRes;
import flipboard.model.Image;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public abstract class MediaPagerAdapter<T> extends PagerAdapter {
    private final List<T> items = new ArrayList();
    private SparseArray<View> viewCache = new SparseArray();

    public MediaPagerAdapter(List<T> items) {
        setItems(items);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return createPage(container, position);
    }

    private void setItems(List<T> items) {
        this.items.clear();
        // Because the items are copied, later changes to the caller's list do not change the
        // pages.
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    private T getItem(int position) {
        return items.get(position);
    }

    public final View createPage(ViewGroup container, int position) {
        T item = getItem(position);
        FLMediaView mediaView = new FLMediaView(container.getContext());
        mediaView.setBackgroundResource(ColorRes.black);
        ImageLoader.with(container.getContext()).load(getImage(item)).into(mediaView);
        // Replaced when a position is created again, and removed in destroyItem.
        viewCache.put(position, mediaView);
        container.addView(mediaView);
        return mediaView;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        viewCache.remove(position);
    }

    public abstract Image getImage(T t);
}
