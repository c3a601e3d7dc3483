package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;

/**
 * A web view that keeps the page's own text size: the font-size preference is not applied, as
 * for pages (such as service sign-in forms) laid out for a fixed size.
 */
public class FLWebViewNoScale extends FLWebView {

    public FLWebViewNoScale(Context context) {
        super(context);
    }

    public FLWebViewNoScale(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets nothing, so the web view keeps its own default text zoom whatever the font-size
     * preference is.
     */
    @Override
    protected void setTextScale(WebSettings settings) {
        // left at the web view's default text zoom
    }
}
