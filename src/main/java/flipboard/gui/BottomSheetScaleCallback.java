/*
 * Shrinks the given view and slides it as a bottom sheet is dragged, and dims the parent layout
 * while the sheet is partly open. The shrink, the slide and the dimming all grow with how far the
 * sheet has moved, up to a damping distance. On tablets the view is left untouched.
 */
package flipboard.gui;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.flipboard.bottomsheet.BottomSheetLayout;

import flipboard.resources.Resources2;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;

public class BottomSheetScaleCallback extends com.flipboard.bottomsheet.BaseViewTransformer {
    @Override
    public void transformView(float translationY, float parentHeight, float dimDampingDistance,
            BottomSheetLayout parent, View sheet) {
        if (FlipboardManager.getInstance().isTablet()) {
            return;
        }
        float maxScale = 0.9f;
        // The drag fraction is capped at 1. For example, translationY 50 with a damping distance
        // of 100 gives 0.5, so scale is 0.9*0.5 + 0.5 = 0.95.
        float percentage = Math.min(translationY / dimDampingDistance, 1.0f);
        float scale = maxScale * percentage + (1 - percentage);
        float yOffset = 20 * sheet.getContext().getResources().getDisplayMetrics().density;
        yOffset *= percentage;
        // Scaling about the centre moves the top edge down by half the lost height. Adding this
        // negative term pulls it back up: height 1000 at scale 0.9 gives -50 px.
        float netScaleWraparound = (-sheet.getHeight() * (1 - scale)) / 2;
        yOffset += netScaleWraparound;

        sheet.setScaleX(scale);
        sheet.setScaleY(scale);
        // The dim colour and flag 2 are applied only between the fully closed and fully open
        // positions; at either end the background goes back to transparent.
        if (translationY == 0 || translationY == parent.getHeight()) {
            parent.setBackgroundColor(Color.TRANSPARENT);
            DisplayUtil.applyFlags(sheet, 0);
        }
        else {
            parent.setBackgroundColor(ContextCompat.getColor(sheet.getContext(), Resources2.ColorRes.gray_dark));
            DisplayUtil.applyFlags(sheet, 2);
        }
        sheet.setTranslationY(yOffset);
    }
}
