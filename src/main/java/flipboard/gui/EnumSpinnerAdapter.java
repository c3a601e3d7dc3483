/*
 * Lists the constants of an enum class in a spinner, in declaration order, optionally led by a
 * blank row. A row position is turned into an enum constant by subtracting the offset, and that
 * constant's toString() becomes the label in the standard platform spinner layouts.
 */
package flipboard.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class EnumSpinnerAdapter<T extends Enum<T>> extends InflatingAdapter {
    private final T[] constants;
    private final boolean hasEmptyItem;
    /**
     * Equals 1 when a blank row leads the list and 0 otherwise. It shifts every position that is
     * mapped onto the constants array.
     */
    private final int offset;

    public EnumSpinnerAdapter(Context context, Class<T> enumClass) {
        this(context, enumClass, false);
    }

    public EnumSpinnerAdapter(Context context, Class<T> enumClass, boolean emptyItem) {
        super(context);
        constants = enumClass.getEnumConstants();
        hasEmptyItem = emptyItem;
        offset = emptyItem ? 1 : 0;
    }

    @Override
    public final int getCount() {
        // With three constants and a blank row, the spinner shows four rows.
        return constants.length + offset;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public final long getItemId(int position) {
        // Item ids are just positions, so they change if the blank row is switched on or off.
        return position;
    }

    public final T getItemAt(int position) {
        // The leading blank row maps to null, which bindView renders as empty text.
        if (hasEmptyItem && position == 0) {
            return null;
        }
        // Position 2 with a blank row maps to constants[1]. Positions outside 0..getCount()-1
        // throw ArrayIndexOutOfBoundsException.
        return constants[position - offset];
    }

    @Override
    public View newView(LayoutInflater inflater, int position, ViewGroup container) {
        return inflater.inflate(android.R.layout.simple_spinner_item, container, false);
    }

    public final void bindView(T item, int position, View view) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(toLabel(item));
    }

    @Override
    public final View newDropDownView(LayoutInflater inflater, int position, ViewGroup container) {
        return inflater.inflate(android.R.layout.simple_spinner_dropdown_item, container, false);
    }

    private String toLabel(T item) {
        return item == null ? "" : String.valueOf(item);
    }

    /**
     * Untyped entry point from the base adapter. It casts and forwards to the typed overload, so a
     * non-T item fails here with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void bindView(Object item, int position, View view) {
        bindView((T) item, position, view);
    }
}
