// Stands in for the maker's bottom-sheet commons: a sheet with a title over a grid of the activities
// that resolve an intent (plus mixins), filtered and sorted, telling its listener which one is picked.
package com.flipboard.bottomsheet.commons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IntentPickerSheetView extends LinearLayout {

    /** One pickable target: an activity that resolves the intent, or a mixin. */
    public static class ActivityInfo {
        public final Drawable icon;
        public final String label;
        public final ComponentName componentName;
        public ResolveInfo resolveInfo;
        /** Anything the caller wants to keep with a mixin. */
        public Object tag;

        public ActivityInfo(Drawable icon, String label, ComponentName componentName) {
            this.icon = icon;
            this.label = label;
            this.componentName = componentName;
        }

        /** The given intent, sent to this target's activity. */
        public Intent getConcreteIntent(Intent intent) {
            Intent concreteIntent = new Intent(intent);
            concreteIntent.setComponent(componentName);
            return concreteIntent;
        }
    }

    public interface Filter {
        boolean include(ActivityInfo info);
    }

    public interface OnIntentPickedListener {
        void onIntentPicked(ActivityInfo activityInfo);
    }

    private final Intent intent;
    private final OnIntentPickedListener listener;
    private final GridView grid;
    private final Adapter adapter = new Adapter();
    private Filter filter;
    private Comparator<ActivityInfo> sortMethod;
    private List<ActivityInfo> mixins = new ArrayList<>();

    public IntentPickerSheetView(Context context, Intent intent, int titleRes, OnIntentPickedListener listener) {
        super(context);
        this.intent = intent;
        this.listener = listener;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        int padding = dp(16);

        TextView title = new TextView(context);
        title.setText(titleRes);
        title.setTextColor(Color.DKGRAY);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setPadding(padding, padding, padding, padding / 2);
        addView(title, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(dp(96));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setVerticalSpacing(dp(8));
        grid.setPadding(padding / 2, 0, padding / 2, padding);
        grid.setClipToPadding(false);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (IntentPickerSheetView.this.listener != null) {
                    IntentPickerSheetView.this.listener.onIntentPicked(adapter.getItem(position));
                }
            }
        });
        addView(grid, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Keeps only the targets the filter includes. */
    public void setFilter(Filter filter) {
        this.filter = filter;
        reload();
    }

    public void setSortMethod(Comparator<ActivityInfo> sortMethod) {
        this.sortMethod = sortMethod;
        reload();
    }

    /** Extra targets listed with the resolved activities. */
    public void setMixins(List<ActivityInfo> mixins) {
        this.mixins = mixins == null ? new ArrayList<ActivityInfo>() : new ArrayList<>(mixins);
        reload();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reload();
    }

    private void reload() {
        PackageManager packageManager = getContext().getPackageManager();
        List<ActivityInfo> infos = new ArrayList<>(mixins);
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(intent, 0)) {
            ComponentName componentName = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            CharSequence label = resolveInfo.loadLabel(packageManager);
            ActivityInfo info = new ActivityInfo(resolveInfo.loadIcon(packageManager), label == null ? componentName.getClassName() : label.toString(), componentName);
            info.resolveInfo = resolveInfo;
            infos.add(info);
        }
        List<ActivityInfo> shown = new ArrayList<>();
        for (ActivityInfo info : infos) {
            if (filter == null || filter.include(info)) {
                shown.add(info);
            }
        }
        if (sortMethod != null) {
            Collections.sort(shown, sortMethod);
        }
        // Unlike ExoPlayer, whose player builds its renderers from the context, this stub ignores
        // the context.
        adapter.items = shown;
        adapter.notifyDataSetChanged();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private class Adapter extends BaseAdapter {
        List<ActivityInfo> items = new ArrayList<>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ActivityInfo getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout cell = (LinearLayout) convertView;
            if (cell == null) {
                cell = new LinearLayout(getContext());
                cell.setOrientation(VERTICAL);
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                cell.setPadding(dp(4), dp(8), dp(4), dp(8));
                ImageView icon = new ImageView(getContext());
                cell.addView(icon, new LayoutParams(dp(48), dp(48)));
                TextView label = new TextView(getContext());
                label.setTextColor(Color.DKGRAY);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                label.setGravity(Gravity.CENTER_HORIZONTAL);
                label.setMaxLines(2);
                cell.addView(label, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            ActivityInfo info = getItem(position);
            ((ImageView) cell.getChildAt(0)).setImageDrawable(info.icon);
            ((TextView) cell.getChildAt(1)).setText(info.label);
            return cell;
        }
    }
}
