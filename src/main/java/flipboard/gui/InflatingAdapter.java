/*
 * Splits BaseAdapter's getView into creating a row (newView) and filling it (bindView), so
 * subclasses never handle recycling themselves. getView and getDropDownView are final. Each
 * creates a view only when none is passed in for reuse, rejects a null result, then binds the item
 * from getItem. Drop-down rows use the normal create and bind methods unless a subclass overrides
 * newDropDownView or bindDropDownView.
 */
package flipboard.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class InflatingAdapter<T> extends BaseAdapter {
    private final LayoutInflater inflater;

    public abstract void bindView(T t, int i, View view);

    public abstract T getItem(int i);

    public abstract View newView(LayoutInflater layoutInflater, int i, ViewGroup viewGroup);

    public InflatingAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = newView(this.inflater, position, parent);
            if (convertView == null) {
                throw new IllegalStateException("newView result must not be null.");
            }
        }
        // Runs on new and recycled views alike, so bindView must set every field it uses.
        bindView(getItem(position), position, convertView);
        return convertView;
    }

    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = newDropDownView(this.inflater, position, parent);
            if (convertView == null) {
                throw new IllegalStateException("newDropDownView result must not be null.");
            }
        }
        bindDropDownView(getItem(position), position, convertView);
        return convertView;
    }

    public View newDropDownView(LayoutInflater inflater, int position, ViewGroup parent) {
        return newView(inflater, position, parent);
    }

    public void bindDropDownView(T item, int position, View convertView) {
        bindView(item, position, convertView);
    }
}
