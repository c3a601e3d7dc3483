package flipboard.app.flipping;

import android.graphics.Canvas;
import android.view.View;

/**
 * Page content made of one view: a single page, drawn as the view draws itself.
 */
public class ViewPageContent implements PageContent {
    private final View view;

    public ViewPageContent(View view) {
        this.view = view;
    }

    @Override
    public int getPageCount() {
        // Always one page, so index 0 is the only one.
        return 1;
    }

    @Override
    public void setNextViewIndex(int index) {
        // One page only: there is no other page to prepare.
    }

    @Override
    public void setCurrentPage(int i) {
        // One page only: it is always the current one.
    }

    @Override
    public int getWidth() {
        // The view's laid-out size, which is 0 until the view has been measured and laid out.
        return view.getWidth();
    }

    @Override
    public int getHeight() {
        return view.getHeight();
    }

    @Override
    public int getCurrentPage() {
        return 0;
    }

    @Override
    public void drawPage(Canvas canvas, int i) {
        // The page index is ignored; the view draws itself.
        view.draw(canvas);
    }

    @Override
    public View getView() {
        return view;
    }
}
