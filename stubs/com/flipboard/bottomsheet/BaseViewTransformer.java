// Stands in for the maker's bottom-sheet library: a view transformer (c) that dims the content in
// step with how far the sheet is open.
package com.flipboard.bottomsheet;

import android.view.View;

public abstract class BaseViewTransformer implements c {
    public static final float MAX_DIM_ALPHA = 0.7f;

    @Override
    public float a(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view) {
        if (maxTranslation <= 0) {
            return 0;
        }
        return MAX_DIM_ALPHA * Math.max(0, Math.min(1, translation / maxTranslation));
    }
}
