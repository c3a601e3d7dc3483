// Stands in for the maker's bottom-sheet library's view transformer (named as the app calls it): moves
// the content view behind a sheet as the sheet slides, and tells how much to dim that content.
package com.flipboard.bottomsheet;

import android.view.View;

public interface c {
    /**
     * translation: how much of the sheet shows above the layout's bottom edge; maxTranslation: the
     * most it can show; peekedTranslation: how much it shows when peeked; view: the content view.
     */
    void transformView(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);

    /** The dim over the content view, 0 (none) to 1 (black), for the same arguments. */
    float a(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);
}
