// Stands in for the maker's bottom-sheet library: told when a BottomSheetLayout has dismissed its sheet.
package com.flipboard.bottomsheet;

public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
