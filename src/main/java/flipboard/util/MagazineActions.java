/*
 * Magazine helpers: shrinking an image for sharing under a network-dependent size cap, and sending
 * remove, promote and delete requests for the current user through Flap. Removal checks ownership
 * locally before calling the server. Deleting by id also updates the local user model and posts
 * MAGAZINE_REMOVED on success, or shows an error on the UI thread on failure.
 */
package flipboard.util;

import android.app.Activity;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.ShareActivity;
import flipboard.gui.board.BoardActions2;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;

import java.io.IOException;
import java.util.Map;

public class MagazineActions {

    /**
     * Shares ShareActivity's logger, so messages from here go to the same log.
     */
    public static final Log log = ShareActivity.log;

    public static String readCappedFile(Activity activity, String path) {
        // The cap is 2 MB (2,097,152 bytes) on Wi-Fi and 576 KB (589,824 bytes) otherwise.
        int lowMemoryMaxImageSizeLimit = FlipboardManager.getInstance().getNetworkManager().isWifi() ? 2 * 1024 * 1024 : 3 * 192 * 1024; //2MB or 576K
        try {
            return ShareHelper.prepareShareImage(activity, path, lowMemoryMaxImageSizeLimit);
        } catch (IOException e) {
            Log.MAIN.warnThrowable(e);
        }
        // Returns null after logging when preparing the image throws an IOException.
        return null;
    }

    public static void removeItemFromMagazine(final Section section, FeedItem item, Flap.Callback<Map<String, Object>> callback) {
        FlipboardManager flipboardManager = FlipboardManager.getInstance();
        String magForItemRemoval = ShareHelper.getMagazineTarget2(section, item);
        // Gives up with only a log line when no target magazine is found or the user neither owns
        // the section nor authored the item; the callback is not called in that case.
        if (magForItemRemoval == null || (!section.isOwnedBy(flipboardManager.getUser()) && !item.isAuthor(flipboardManager.getUser()))) {
            Log.MAIN.error("can't remove item %s from magazine %s", item.getTitle(), magForItemRemoval);
            return;
        }
        flipboardManager.getFlap().removeItemFromMagazine(flipboardManager.getUser(), magForItemRemoval, item, callback);
    }

    public static void addItemToMagazine(final Section section, FeedItem item, Flap.Callback<Map<String, Object>> callback) {
        FlipboardManager flipboardManager = FlipboardManager.getInstance();
        // The target comes from the section's metadata with no ownership check, and the item is
        // sent to promoteToCover.
        String magForItemRemoval = section.getMeta2().getMagazineTarget();
        flipboardManager.getFlap().promoteToCover(flipboardManager.getUser(), magForItemRemoval, item, callback);
    }

    public static void deleteMagazine(final Magazine magazine, Flap.Callback<Map<String, Object>> callback) {
        FlipboardManager.getInstance().getFlap().promoteToCover(FlipboardManager.getInstance().getUser(), magazine.magazineTarget, null, callback);
    }

    public static void deleteMagazineById(final FlipboardActivity activity, final String magazineId) {
        final FlipboardManager flipboardManager = FlipboardManager.getInstance();
        flipboardManager.getFlap().deleteMagazine(flipboardManager.getUser(), magazineId, new Flap.Callback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> map) {
                // On success the magazine is removed from the local user and MAGAZINE_REMOVED is
                // posted on the user's message bus.
                log.debug("magazine deleted %s", map);
                flipboardManager.getUser().removeMagazine(magazineId);
                FlipboardManager.getInstance().getUser().messageBus.post(new User.UserEvent(User.Message.MAGAZINE_REMOVED,
                        FlipboardManager.getInstance().getUser(), null));
            }

            @Override
            public void onError(String message) {
                // The failure dialog is posted to the UI thread, while the debug log runs on the
                // callback's own thread.
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BoardActions2.showDeleteFailedError(activity);
                    }
                });
                log.debug("deleting magazine failed %s", message);
            }
        });
    }

}
