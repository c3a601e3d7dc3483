/*
 * Checks and opens the result of a URL lengthening request, sending flipboard: links to the in-app
 * handler and every other link to an external app via ACTION_VIEW.
 */
package flipboard.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import flipboard.model.LengthenURLResponse;
import flipboard.service.FlipboardUrlHandler;

/**
 * Helpers for handling LengthenURLResponse
 */
public class LengthenUrlUtils {
    /**
     * True only when the success flag is set and a result with a URL exists; check this before
     * calling openLengthenedUrl.
     */
    public static boolean isSuccessful(LengthenURLResponse response) {
        return response != null && response.success && response.result != null && response.result.url != null;
    }

    public static void openLengthenedUrl(Context context, LengthenURLResponse.Result result, String navFrom, Intent originatingIntent) {
        Uri uri = Uri.parse(result.url);
        // The URL must have a scheme, since getScheme is dereferenced here.
        if (uri.getScheme().equals("flipboard")) {
            FlipboardUrlHandler.handleUrl(context, uri, navFrom, originatingIntent);
        } else {
            context.startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
        }
    }
}
