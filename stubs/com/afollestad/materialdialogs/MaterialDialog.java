// Stands in for material-dialogs' MaterialDialog (0.9 API): a dialog built from a Builder that shows
// a title, content, a custom view, a list (plain, single choice or an adapter) and up to three buttons.
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

public class MaterialDialog extends Dialog implements View.OnClickListener {

    /**
     * These colours are fixed, as is the white window background set in the constructor, whatever
     * the context's theme; the library takes its title, content and background colours from the
     * theme, and gives a dark background under a dark theme.
     */
    private static final int TITLE_COLOR = 0xDE000000;
    private static final int CONTENT_COLOR = 0x8A000000;
    private static final int ACCENT_COLOR = 0xFF1E88E5;

    protected final Builder builder;
    private int selectedIndex;
    private ListView listView;
    private TextView positiveButton;
    private TextView negativeButton;
    private TextView neutralButton;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        this.selectedIndex = builder.selectedIndex;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(buildView());
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.cancelable);
        if (builder.cancelListener != null) {
            setOnCancelListener(builder.cancelListener);
        }
        if (builder.dismissListener != null) {
            setOnDismissListener(builder.dismissListener);
        }
    }

    /** The row chosen in a single-choice list, or -1. */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    private View buildView() {
        Context context = builder.context;
        int padding = dp(24);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, padding, 0, dp(8));

        if (builder.title != null || builder.icon != null) {
            LinearLayout titleFrame = new LinearLayout(context);
            titleFrame.setOrientation(LinearLayout.HORIZONTAL);
            titleFrame.setGravity(Gravity.CENTER_VERTICAL | builder.titleGravity.getGravityInt());
            titleFrame.setPadding(padding, 0, padding, dp(16));
            if (builder.icon != null) {
                ImageView icon = new ImageView(context);
                icon.setImageDrawable(builder.icon);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(40), dp(40));
                iconParams.setMarginEnd(dp(16));
                titleFrame.addView(icon, iconParams);
            }
            if (builder.title != null) {
                TextView title = new TextView(context);
                title.setText(builder.title);
                title.setTextColor(TITLE_COLOR);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                title.setGravity(builder.titleGravity.getGravityInt());
                if (builder.mediumFont != null) {
                    title.setTypeface(builder.mediumFont);
                }
                titleFrame.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            root.addView(titleFrame, matchWrap());
        }

        if (builder.content != null) {
            TextView content = new TextView(context);
            content.setText(builder.content);
            content.setTextColor(CONTENT_COLOR);
            content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            content.setGravity(builder.contentGravity.getGravityInt());
            content.setLineSpacing(0, 1.2f);
            if (builder.regularFont != null) {
                content.setTypeface(builder.regularFont);
            }
            content.setPadding(padding, 0, padding, dp(16));
            ScrollView scroll = new ScrollView(context);
            scroll.addView(content, matchWrap());
            root.addView(scroll, weighted());
        }

        if (builder.customView != null) {
            if (builder.customView.getParent() instanceof ViewGroup) {
                ((ViewGroup) builder.customView.getParent()).removeView(builder.customView);
            }
            if (builder.wrapCustomViewInScroll) {
                ScrollView scroll = new ScrollView(context);
                scroll.setPadding(padding, 0, padding, 0);
                scroll.addView(builder.customView, matchWrap());
                root.addView(scroll, weighted());
            } else {
                root.addView(builder.customView, weighted());
            }
        }

        if (builder.items != null) {
            listView = new ListView(context);
            listView.setDivider(null);
            listView.setAdapter(new ItemAdapter(context));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onItemChosen(view, position);
                }
            });
            root.addView(listView, weighted());
        } else if (builder.adapter != null) {
            RecyclerView recyclerView = new RecyclerView(context);
            recyclerView.setLayoutManager(builder.layoutManager != null ? builder.layoutManager : new LinearLayoutManager(context));
            recyclerView.setAdapter(builder.adapter);
            root.addView(recyclerView, weighted());
        }

        if (builder.positiveText != null || builder.negativeText != null || builder.neutralText != null) {
            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            buttons.setPadding(dp(8), dp(8), dp(8), 0);
            neutralButton = button(builder.neutralText, builder.neutralColor);
            negativeButton = button(builder.negativeText, builder.negativeColor);
            positiveButton = button(builder.positiveText, builder.positiveColor);
            if (neutralButton != null) {
                buttons.addView(neutralButton);
            }
            buttons.addView(new View(context), new LinearLayout.LayoutParams(0, 0, 1));
            if (negativeButton != null) {
                buttons.addView(negativeButton);
            }
            if (positiveButton != null) {
                buttons.addView(positiveButton);
            }
            root.addView(buttons, matchWrap());
        }
        return root;
    }

    private TextView button(CharSequence text, int color) {
        if (text == null) {
            return null;
        }
        TextView button = new TextView(builder.context);
        button.setText(text.toString().toUpperCase());
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(dp(64));
        button.setMinHeight(dp(36));
        button.setPadding(dp(8), 0, dp(8), 0);
        if (builder.mediumFont != null) {
            button.setTypeface(builder.mediumFont);
        }
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(this);
        return button;
    }

    @Override
    public void onClick(View v) {
        if (v == positiveButton) {
            if (builder.singleChoiceCallback != null && !builder.alwaysCallSingleChoiceCallback) {
                sendSingleChoice(null);
            }
            if (builder.callback != null) {
                builder.callback.onPositive(this);
            }
        } else if (v == negativeButton) {
            if (builder.callback != null) {
                builder.callback.onNegative(this);
            }
        } else if (v == neutralButton) {
            if (builder.callback != null) {
                builder.callback.onNeutral(this);
            }
        }
        if (builder.autoDismiss) {
            dismiss();
        }
    }

    private void onItemChosen(View view, int position) {
        CharSequence text = builder.items[position];
        if (builder.singleChoiceCallback == null) {
            if (builder.autoDismiss) {
                dismiss();
            }
            if (builder.listCallback != null) {
                builder.listCallback.onSelection(this, view, position, text);
            }
            return;
        }
        int previous = selectedIndex;
        selectedIndex = position;
        if (builder.alwaysCallSingleChoiceCallback && !sendSingleChoice(view)) {
            // The callback turned the choice down.
            selectedIndex = previous;
        }
        ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
        if (builder.autoDismiss && builder.positiveText == null) {
            dismiss();
            if (!builder.alwaysCallSingleChoiceCallback) {
                sendSingleChoice(view);
            }
        }
    }

    private boolean sendSingleChoice(View view) {
        CharSequence text = selectedIndex >= 0 && selectedIndex < builder.items.length ? builder.items[selectedIndex] : null;
        return builder.singleChoiceCallback.onSelection(this, view, selectedIndex, text);
    }

    private int dp(int value) {
        return Math.round(value * builder.context.getResources().getDisplayMetrics().density);
    }

    private static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static LinearLayout.LayoutParams weighted() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }

    /** The rows of a plain or single-choice list. */
    private class ItemAdapter extends ArrayAdapter<CharSequence> {
        ItemAdapter(Context context) {
            super(context, 0, builder.items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row;
            if (builder.singleChoiceCallback != null) {
                RadioButton radio = convertView instanceof RadioButton ? (RadioButton) convertView : new RadioButton(getContext());
                radio.setClickable(false);
                radio.setFocusable(false);
                radio.setChecked(position == selectedIndex);
                row = radio;
            } else {
                row = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
            }
            row.setText(getItem(position));
            row.setTextColor(CONTENT_COLOR);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setGravity(Gravity.CENTER_VERTICAL | builder.contentGravity.getGravityInt());
            row.setMinHeight(dp(48));
            row.setPadding(dp(24), 0, dp(24), 0);
            if (builder.regularFont != null) {
                row.setTypeface(builder.regularFont);
            }
            return row;
        }
    }

    /** Told which button was pressed; each method does nothing unless overridden. */
    public abstract static class ButtonCallback {
        public void onPositive(MaterialDialog dialog) {
        }

        public void onNegative(MaterialDialog dialog) {
        }

        public void onNeutral(MaterialDialog dialog) {
        }
    }

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text);
    }

    public interface ListCallbackSingleChoice {
        /** Returns whether the choice is accepted. */
        boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    /**
     * This Builder has no build() or show(), unlike the library's, so a dialog can only come from
     * the protected MaterialDialog constructor, which builds the whole view at once from the
     * fields as they stand.
     */
    public static class Builder {
        protected final Context context;
        /** Whether a button press or a list pick dismisses the dialog by itself. */
        protected boolean autoDismiss = true;
        Typeface mediumFont;
        Typeface regularFont;
        CharSequence title;
        GravityEnum titleGravity = GravityEnum.START;
        Drawable icon;
        CharSequence content;
        GravityEnum contentGravity = GravityEnum.START;
        View customView;
        boolean wrapCustomViewInScroll;
        CharSequence[] items;
        ListCallback listCallback;
        ListCallbackSingleChoice singleChoiceCallback;
        boolean alwaysCallSingleChoiceCallback;
        int selectedIndex = -1;
        RecyclerView.Adapter<?> adapter;
        RecyclerView.LayoutManager layoutManager;
        CharSequence positiveText;
        CharSequence negativeText;
        CharSequence neutralText;
        /**
         * The buttons default to this fixed blue in this stub, where the library takes the theme's
         * accent colour.
         */
        int positiveColor = ACCENT_COLOR;
        int negativeColor = ACCENT_COLOR;
        int neutralColor = ACCENT_COLOR;
        DialogInterface.OnCancelListener cancelListener;
        DialogInterface.OnDismissListener dismissListener;
        boolean cancelable = true;
        ButtonCallback callback;

        public Builder(Context context) {
            this.context = context;
        }

        /** medium: title and buttons; regular: content and list rows. */
        public Builder typeface(Typeface medium, Typeface regular) {
            this.mediumFont = medium;
            this.regularFont = regular;
            return this;
        }

        public Builder title(int titleRes) {
            return title(context.getText(titleRes));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder icon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder content(int contentRes) {
            return content(context.getText(contentRes));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder contentGravity(GravityEnum gravity) {
            this.contentGravity = gravity;
            return this;
        }

        /**
         * There is no check here: the library throws IllegalStateException when customView() is
         * called after content or items are set, but this stub keeps them all and stacks content,
         * custom view and list one under another.
         */
        public Builder customView(View view, boolean wrapInScrollView) {
            this.customView = view;
            this.wrapCustomViewInScroll = wrapInScrollView;
            return this;
        }

        /**
         * The library throws IllegalStateException when items() is called after a custom view is
         * set; this stub keeps both and shows the list below the custom view.
         */
        public Builder items(CharSequence... items) {
            this.items = items;
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            this.listCallback = callback;
            this.singleChoiceCallback = null;
            return this;
        }

        public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallbackSingleChoice callback) {
            this.selectedIndex = selectedIndex;
            this.singleChoiceCallback = callback;
            this.listCallback = null;
            return this;
        }

        public Builder autoDismiss(boolean dismiss) {
            this.autoDismiss = dismiss;
            return this;
        }

        /** The single-choice callback is told of every pick, not only when the positive button is pressed. */
        public Builder alwaysCallSingleChoiceCallback() {
            this.alwaysCallSingleChoiceCallback = true;
            return this;
        }

        /** A list of the adapter's rows; a vertical LinearLayoutManager when layoutManager is null. */
        public Builder adapter(RecyclerView.Adapter<?> adapter, RecyclerView.LayoutManager layoutManager) {
            this.adapter = adapter;
            this.layoutManager = layoutManager;
            return this;
        }

        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder neutralText(CharSequence text) {
            this.neutralText = text;
            return this;
        }

        public Builder positiveColor(int color) {
            this.positiveColor = color;
            return this;
        }

        public Builder positiveColorRes(int colorRes) {
            return positiveColor(context.getResources().getColor(colorRes, context.getTheme()));
        }

        public Builder negativeColor(int color) {
            this.negativeColor = color;
            return this;
        }

        public Builder negativeColorRes(int colorRes) {
            return negativeColor(context.getResources().getColor(colorRes, context.getTheme()));
        }

        public Builder neutralColor(int color) {
            this.neutralColor = color;
            return this;
        }

        public Builder neutralColorRes(int colorRes) {
            return neutralColor(context.getResources().getColor(colorRes, context.getTheme()));
        }

        public Builder cancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public Builder dismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder callback(ButtonCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
