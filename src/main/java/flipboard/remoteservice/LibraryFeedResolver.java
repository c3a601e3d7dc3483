/*
 * Resolves a library category, locale and content type to a section id by looking up a built key
 * in the watched JSON feeds file. getSectionId is the shared lookup used by the content provider,
 * the messenger service and openLibraryItem. openLibraryItem parses its string arguments, runs the
 * same lookup, and opens the item's detail screen when a section is found. Both methods log their
 * failures and report them as null or false rather than throwing.
 */
package flipboard.remoteservice;

import android.content.Context;
import android.content.Intent;

import flipboard.json.Json;
import flipboard.service.FlipboardManager;
import flipboard.service.WatchedFile;
import flipboard.toolbox.Util;
import flipboard.util.Log;
import flipboard.util.NavigationHelper;

import java.util.Locale;
import java.util.Map;

public class LibraryFeedResolver {


    /**
     * This is the watched file name; getSectionId passes the same literal when it looks the file
     * up.
     */
    public static final String FEEDS_FILE = "externalLibraryFeeds.json";

    /**
     * Translate the CategoryId, Locale, and ContentType to a SectionId
     * @param categoryId id of the category
     * @param locale locale from the library list
     * @param contentType Document (text) or Audio
     * @return null if invalid request
     */
    public static String getSectionId(String categoryId, Locale locale, FLFeedItemContentProvider.ContentType contentType)
    {
        if (categoryId == null || categoryId.length() == 0 || locale == null)
        {
            Log.log(Log.Level.ERROR, "Get section id null. Either categoryId is null/empty or locale is none");
            return null;
        }

        WatchedFile file = FlipboardManager.getInstance().getWatchedFile("externalLibraryFeeds.json");
        // Readiness is checked right after fetch. If the file isn't ready at that moment, the
        // lookup returns null rather than waiting.
        file.fetch();
        if (!file.isReady()) {
            Log.log(Log.Level.ERROR, "Get section id null. WatchFile not ready");
            return null;
        }

        byte[] bytes = file.readBytes();
        if (bytes != null) {
            // The whole file is parsed into a raw Map on every call.
            Map map = Json.fromBytes(bytes, Map.class);

            // The key is categoryId_country_type, with country and type lowercased and the
            // language left out. For example, "news" with Locale("en","US") and AUDIO gives
            // "news_us_audio", and a locale with no country gives "news_unknown_audio".
            String country = locale.getCountry().toLowerCase(Locale.US);
            if (country.length() == 0) {
                country = "unknown";
            }
            String key = categoryId + "_" + country + "_" + contentType.toString().toLowerCase(Locale.US);
            // null is passed as the default, so a key absent from the file yields null.
            String result =  Util.getString(map, key, null);
            Log.log(Log.Level.DEBUG, "Found section for API lib [Key: %s] [result: %s]", key, result);
            return result;

        } else {
            // The file counted as ready but returned no bytes, so null is returned below.
            Log.log(Log.Level.ERROR, "Feeds file was supposed to be ready, but it had no data");
        }
        return null;
    }

    /**
     * Returns true only when a detail activity was started, and false for null arguments, bad
     * input or an unknown section.
     */
    public static boolean openLibraryItem(Context context, String categoryId, String localeString, String contentTypeString, String itemId) {

        Log.log(Log.Level.DEBUG, "Handle url from fliplib showLibraryItem  [category: %s]  [contentType: %s]  [locale: %s]  [itemId: %s]", categoryId, contentTypeString, localeString, itemId);

        if (categoryId!=null && localeString!=null && contentTypeString!=null && itemId!=null) {
            FLFeedItemContentProvider.ContentType contentType;
            try {
                // localeString must be "language_COUNTRY". "en_US" becomes Locale("en","US"),
                // while "en" alone throws ArrayIndexOutOfBoundsException. That exception is caught
                // below together with a bad content type name.
                String[] localeParts = localeString.split("_");
                Locale locale = new Locale(localeParts[0], localeParts[1]);
                contentType = FLFeedItemContentProvider.ContentType.valueOf(contentTypeString);
                String sectionId = LibraryFeedResolver.getSectionId(categoryId, locale, contentType);
                Log.log(Log.Level.DEBUG, "Handle url from fliplib get section [sectionId %s]  [itemId: %s]", sectionId, itemId);

                if (sectionId != null) {

                    // The intent carries the item id and the resolved section, with
                    // "flipboard_data_lib" as the source label.
                    Intent i = NavigationHelper.createDetailIntent(context, itemId, sectionId, false, "flipboard_data_lib");
                    context.startActivity(i);
                    return true;
                } else {
                    Log.log(Log.Level.WARN, "Could not find the feed this item belongs to. The parameters are invalid or there is a configuration issue on the Flipboard servers. category: %s, locale: %s, contentType: %s, itemId: %s", categoryId, localeString, contentTypeString, itemId);
                }
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                Log.log(Log.Level.WARN, "Can't open item, not a valid ContentType: %s or Locale: %s", contentTypeString, localeString);
            }
        } else {
            // Reached when any of the four arguments is null.
            Log.log(Log.Level.WARN, "Can't open item, parameters are not valid: category: %s, locale: %s, contentType: %s, itemId: %s", categoryId, localeString, contentTypeString, itemId);
        }
        return false;
    }
}
