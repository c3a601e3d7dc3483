/*
 * Content that can hold several pages, report its size and current page, and draw any page onto a
 * canvas.
 */
package flipboard.app.flipping;

import android.graphics.Canvas;
import android.view.View;

public interface PageContent {
    public int getPageCount();

    public void setNextViewIndex(int index);

    public void setCurrentPage(int i);

    public int getWidth();

    public int getHeight();

    public int getCurrentPage();

    public void drawPage(Canvas canvas, int i);

    public View getView();
}
