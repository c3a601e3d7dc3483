/*
 * Shows a web page inside a WebView and drives it from Java. Page commands such as flipping to a
 * page are sent as one-way scripts. Each size query takes a new receiver id from the counter and
 * parks its callback in JsResultBridge under that id. It then runs a script that calls the
 * "Flipmag" interface with a JSON object holding that id and the stringified value.
 * JsResultBridge.onResult looks up the callback by id and hands over the payload, which the query
 * method decodes to an Integer. init runs in each constructor after super, because it uses the
 * webView the base class holds.
 */
package flipboard.gui.item;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.flipboard.bridge.WebViewBridge;
import com.flipboard.bridge.WebViewBridgeOptions;
import com.flipboard.util.ResultCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public final class FlipmagBridge extends WebViewBridge implements FlipmagDetailView.FlipmagBridgeApi {

    /**
     * Exposed to the page as "Flipmag"; every query reply comes back through this one object.
     */
    private JsResultBridge resultBridge;
    /**
     * Starts at zero, so the first id handed out by incrementAndGet is 1, and ids never repeat for
     * the life of this bridge.
     */
    private AtomicLong receiverIds;

    private void init() {
        resultBridge = new JsResultBridge();
        receiverIds = new AtomicLong();
        webView.addJavascriptInterface(resultBridge, "Flipmag");
        // Defines a page-side helper that turns a receiver id into a function which reports its
        // argument through Flipmag.onResult, using the same JSON shape the query methods build
        // inline.
        evaluateJavascript("function GoldenGate$$CreateCallback(receiver) {" +
                "    return function(result) {" +
                "        Flipmag.onResult(JSON.stringify({receiver: receiver, result: JSON.stringify(result)}))" +
                "    }" +
                "}");
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void evaluateJavascript(String javascript) {
        // The result callback passed to evaluateJavascript is null and the loadUrl path returns
        // nothing, so values come back only through Flipmag.onResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(javascript, null);
        } else {
            webView.loadUrl("javascript:" + javascript);
        }
    }

    public FlipmagBridge(WebView webView) {
        super(webView);
        init();
    }

    public FlipmagBridge(WebView webView, WebViewBridgeOptions options) {
        super(webView, options);
        init();
    }

    @Override
    public void didFlipToPageAtIndex(int index) {
        Map<String, Object> params = new HashMap<>();
        // The index goes through the inherited toJson before it is spliced into the call text.
        evaluateJavascript("FLDidFlipToPageAtIndex(" + toJson(index) + ");");
    }

    @Override
    public void incrementPageCount() {
        Map<String, Object> params = new HashMap<>();
        evaluateJavascript("FLIncrementPageCount();");
    }

    @Override
    public void getScrollWidth(final ResultCallback<Integer> callback) {
        // The callback is registered before the script runs, so the reply cannot arrive for an id
        // that is not yet in the map. For a width of 1200 the page sends receiver n with result
        // "1200", and fromJson turns "1200" into 1200.
        final long receiver = receiverIds.incrementAndGet();
        resultBridge.register(receiver, new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                callback.onResult(fromJson(result, Integer.class));
            }
        });
        evaluateJavascript("Flipmag.onResult(JSON.stringify({receiver:" + receiver + ", result:JSON.stringify(document.scrollingElement.scrollWidth)}));");
    }

    @Override
    public void getScrollWidthLegacy(final ResultCallback<Integer> callback) {
        final long receiver = receiverIds.incrementAndGet();
        resultBridge.register(receiver, new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                callback.onResult(fromJson(result, Integer.class));
            }
        });
        // Same flow as getScrollWidth but reads document.body instead of
        // document.scrollingElement.
        evaluateJavascript("Flipmag.onResult(JSON.stringify({receiver:" + receiver + ", result:JSON.stringify(document.body.scrollWidth)}));");
    }

    @Override
    public void getScrollHeight(final ResultCallback<Integer> callback) {
        final long receiver = receiverIds.incrementAndGet();
        resultBridge.register(receiver, new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                callback.onResult(fromJson(result, Integer.class));
            }
        });
        evaluateJavascript("Flipmag.onResult(JSON.stringify({receiver:" + receiver + ", result:JSON.stringify(document.scrollingElement.scrollHeight)}));");
    }

    @Override
    public void getScrollHeightLegacy(final ResultCallback<Integer> callback) {
        final long receiver = receiverIds.incrementAndGet();
        resultBridge.register(receiver, new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                callback.onResult(fromJson(result, Integer.class));
            }
        });
        evaluateJavascript("Flipmag.onResult(JSON.stringify({receiver:" + receiver + ", result:JSON.stringify(document.body.scrollHeight)}));");
    }

    public static final class JsResultBridge {
        /**
         * Each callback is held until the page replies for its receiver id.
         */
        Map<Long, ResultCallback<String>> callbacks = new HashMap<>();

        /**
         * A second put with the same id would replace the first callback; ids come from the
         * counter, so this does not happen here.
         */
        void register(long receiver, ResultCallback<String> callback) {
            callbacks.put(receiver, callback);
        }

        /**
         * The annotation is what lets page script call this method on Android 4.2 and later.
         */
        @JavascriptInterface
        public void onResult(String result) {
            try {
                JSONObject root = new JSONObject(result);
                // A reply for an id never registered makes callbacks.remove return null, and the
                // call on it then throws.
                long receiver = root.getLong("receiver");
                // The result field is already a JSON string, so the payload is the encoded value
                // text, for example "1200". A missing field throws JSONException before the
                // remove, and the callback stays registered.
                String payload = root.get("result").toString();
                callbacks.remove(receiver).onResult(payload);
            } catch (JSONException e) {
                // Malformed replies are only logged, and the waiting callback is never called.
                e.printStackTrace();
            }
        }
    }
}
