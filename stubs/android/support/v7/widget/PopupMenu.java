// Stands in for appcompat's PopupMenu: the framework's PopupMenu anchored to a view, with
// appcompat's own menu-click listener type.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class PopupMenu extends android.widget.PopupMenu {

    public interface OnMenuItemClickListener extends android.widget.PopupMenu.OnMenuItemClickListener {
    }

    public PopupMenu(Context context, View anchor) {
        super(context, anchor);
    }

    public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener) {
        super.setOnMenuItemClickListener(listener);
    }
}
