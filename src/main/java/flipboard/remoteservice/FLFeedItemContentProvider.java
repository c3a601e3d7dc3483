/*
 * Serves a section's cached feed items to other apps as rows of a read-only cursor. query reads
 * four selection arguments (a category token, language, country and content type) and resolves
 * them to a section id through LibraryFeedResolver. It then reads that section's items from the
 * disk cache and passes each one to addItem, which filters by content type and lets addRow write
 * the matching ones. A wrong argument count, a null entry, an unknown content type or an
 * unresolvable section returns an empty cursor. The write methods change nothing.
 */
package flipboard.remoteservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import flipboard.io.SectionDataCache;
import flipboard.model.FeedItem;
import flipboard.util.Log;

import java.util.Locale;

public class FLFeedItemContentProvider extends ContentProvider {

    public enum ContentType { TEXT, AUDIO }

    /**
     * Match code 1 is the item list under either authority, and code 2 is one item by numeric id
     * under the non-debug authority only. Only getType reads these codes; query ignores its uri.
     */
    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("flipboard.remoteservice.feeds", "feeditems", 1);
        uriMatcher.addURI("flipboard.remoteservice.feeds.debug", "feeditems", 1);
        uriMatcher.addURI("flipboard.remoteservice.feeds", "feeditems/#", 2);
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String pSelection, String[] selectionTokens, String sortOrder) {
        // The column order must match the value order addRow builds, and every value is a String.
        String[] selectedColumns =  new String[] {"_id", "title", "text", "author", "type", "sourceurl", "pagekey", "time"};
        MatrixCursor cursor = new MatrixCursor(selectedColumns);
        // Only the args array matters and pSelection is ignored. Exactly four non-null tokens are
        // required, for example {"token", "en", "us", "TEXT"}.
        if (selectionTokens.length != 4 || selectionTokens[0] == null || selectionTokens[1] == null || selectionTokens[2] == null || selectionTokens[3] == null) {
            Log.getLog("Content provider").warn("Invalid selection parameters - selection parameters are required");
            return cursor;
        }
        String sectionResolvingToken = selectionTokens[0];
        String language = selectionTokens[1];
        String country = selectionTokens[2];
        ContentType contentType;
        try {
            // valueOf is case-sensitive, so "TEXT" resolves but "text" throws and an empty cursor
            // is returned.
            contentType = ContentType.valueOf(selectionTokens[3]);
        } catch (IllegalArgumentException e) {
            Log.MAIN.warnThrowable(e);
            return cursor;
        }
        Locale locale;
        try {
            locale = new Locale(language, country);
        } catch (Exception e) {
            Log.MAIN.warnThrowable(e);
            return cursor;
        }

        // The id is null when the token is empty, when the feeds file isn't ready, or when the
        // file has no entry for the key.
        String sectionId = LibraryFeedResolver.getSectionId(sectionResolvingToken, locale, contentType);
        if (sectionId == null) {
            return cursor;
        }

        // Rows come only from what is already cached on disk for the section; nothing is fetched
        // here.
        for (FeedItem item : SectionDataCache.readItemsFromDisk(sectionId))
            addItem(item, contentType, cursor);
        return cursor;
    }

    /**
     * Keeps an item only when its kind matches the requested type; every other item is dropped
     * without a log. A TEXT item must be a post with a non-empty full text or excerpt. An AUDIO
     * item must end up with an audio URL.
     */
    private void addItem(FeedItem item, ContentType contentType, MatrixCursor cursor) {
        if (contentType == ContentType.TEXT && item.isPost()) {
            if (  (item.getFullText() == null || item.getFullText().length() <= 0) &&
                    (item.getStrippedExcerptText() == null || item.getStrippedExcerptText().length() <= 0)) {
                Log.getLog("Content provider").warn("Text item without text, skipping");
            } else {
                addRow(cursor, item, contentType);
            }
        } else if (contentType == ContentType.AUDIO && item.isAudio()) {
            // audio items can be top level items or single item clusters
            if (item.getAudioURL() == null && item.getInlineItems() != null && item.getInlineItems().size() > 0) {
                // Only the first inline item is tried. If it also lacks a URL, the outer item is
                // kept and then skipped below.
                FeedItem inlineItem = item.getInlineItems().get(0);
                if (inlineItem.getAudioURL() != null) {
                    item = inlineItem;
                }
            }
            if (item.getAudioURL() != null) {
                addRow(cursor, item, contentType);
            } else {
                Log.getLog("Content provider").warn("Audio item without a URL, skipping");
            }
        }
    }

    private void addRow(MatrixCursor cursor, FeedItem item, ContentType contentType) {
        // The full text is used whenever it is non-null; otherwise the stripped excerpt is used.
        String text = item.getFullText() != null ? item.getFullText() : item.getStrippedExcerptText();
        // The type column holds the enum name, such as "AUDIO". The time column is the creation
        // date turned into text by String.valueOf.
        String[] selectedColumnValues =  new String[] { item.getId(), item.getStrippedTitle(), text, item.getPublisher(),
                contentType.name(), item.getSourceURL(), item.getNextPageKey(), String.valueOf(item.getDateCreated()) };
        cursor.addRow(selectedColumnValues);
    }

    @Override
    public boolean onCreate() {
        // Logging needs the context before any query runs. Returning true reports that the
        // provider loaded.
        Log.init(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Return a string that identifies the MIME type
        // for a Content Provider URI
        switch (uriMatcher.match(uri)) {
            case 1: return "vnd.android.cursor.dir/vnd.flipboard.feeditems";
            case 2: return "vnd.android.cursor.item/vnd.flipboard.feeditems";
            // Any uri outside the two patterns, including a single-item uri on the debug
            // authority, throws here.
            default: throw new IllegalArgumentException(
                    "Unsupported URI: " + uri);
        }
    }

    /**
     * Nothing can be removed, so zero rows are always reported.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The values are not stored; the given uri is returned unchanged.
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing can be changed, so zero rows are always reported.
        return 0;
    }
}
