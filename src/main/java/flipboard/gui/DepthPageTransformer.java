/*
 * Keeps each ViewPager page in place and crossfades them instead of sliding them.
 */
package flipboard.gui;

import android.support.v4.view.ViewPager;
import android.view.View;

public class DepthPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
        // Cancels the pager's own horizontal movement: position -0.5 on a 400 px page gives +200
        // px.
        view.setTranslationX(view.getWidth() * (-position));

        if (position <= -1.0F || position >= 1.0F) {
            view.setAlpha(0.0F);
        } else if( position == 0 ) {
            view.setAlpha(1.0F);
        } else {
            // Alpha falls off linearly, so a page halfway off screen shows at 0.5.
            view.setAlpha(1.0F - Math.abs(position));
        }
    }
}
