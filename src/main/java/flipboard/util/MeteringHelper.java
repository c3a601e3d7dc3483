/*
 * Meters paywalled articles per content service using one SharedPreferences file per service,
 * which maps each read article's scheme-stripped source URL to its read time and also stores a
 * read count and the start of the current day, week or month period. getAccessType decides whether
 * an item opens freely, as a counted read, or not at all; recordItemRead adds an unseen article to
 * the count while it stays under the limit; getMeteringFooter formats the progress message.
 * getItemsReadThisPeriod resets the count once the period has passed, and ensurePreferences lazily
 * opens and caches each service's file.
 */
package flipboard.util;

import android.content.Context;
import android.content.SharedPreferences;

import flipboard.json.JsonBean;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.resources.R;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Format;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MeteringHelper {
    private static Log log = Log.getLog("metering");
    /**
     * Filled lazily by ensurePreferences and keyed by service id; entries are never removed, so
     * each service's file is opened once and reused.
     */
    private static Map<String, SharedPreferences> preferencesByService;

    public static MeteringFooter getMeteringFooter(Context context, FeedItem item) {
        // Returns null when the item is not metered, has no config service, or the user has an
        // active subscription for that service.
        if (!item.getMeteringEnabled()) return null;
        ConfigService configService = item.getContentConfigService();
        if (configService == null) return null;
        String serviceId = configService.id;
        Account account = FlipboardManager.getInstance().getUser().getAccountForService(serviceId);
        if (account != null && account.hasActiveSubscription()) {
            return null;
        }
        int itemsReadThisPeriod = getItemsReadThisPeriod(context, item.getContentService());
        // An unseen article is counted as if already read, so the footer's count includes the
        // article being opened.
        if (!hasSeenItem(context, item)) {
            itemsReadThisPeriod++;
        }

        final ConfigService service = item.getContentConfigService();
        if (service != null) {
            // DISPLAY A FOOTER IF REQUIRED
            String meteringStatus = getMeteringStatus(service);
            // Example: minimum 3, max 10, four reads and an unseen item give a count of 5, so the
            // message gets 5, 10 and the display name; the first argument is capped at the max.
            boolean displayMetering = itemsReadThisPeriod >= service.minimumReadArticlesBeforeMeteringShown;
            if (displayMetering) {
                String message = Format.format(meteringStatus, Math.min(itemsReadThisPeriod, configService.meteringMaxArticleCountPerSession), configService.meteringMaxArticleCountPerSession, configService.displayName());
                return new MeteringFooter(message);
            }
        }

        return null;
    }

    public static String getMeteringExplanation(ConfigService service) {
        int meteringExplanation;
        // A null or "day" unit picks the day text, "week" the week text, and any other value the
        // month text.
        if (service.meteringTimeUnit != null && !service.meteringTimeUnit.equals("day")) {
            if (service.meteringTimeUnit.equals("week")) {
                meteringExplanation = R.string.metering_explanation_week;
            } else {
                meteringExplanation = R.string.metering_explanation_month;
            }
        } else {
            meteringExplanation = R.string.metering_explanation_day;
        }
        return FlipboardManager.getInstance().getAppContext().getString(meteringExplanation);
    }

    public static String getMeteringStatus(ConfigService service) {
        int meteringExplanation;
        // Same unit choice as getMeteringExplanation, but with the status strings that
        // getMeteringFooter fills with counts.
        if (service.meteringTimeUnit != null && !service.meteringTimeUnit.equals("day")) {
            if (service.meteringTimeUnit.equals("week")) {
                meteringExplanation = R.string.metering_status_week;
            } else {
                meteringExplanation = R.string.metering_status_month;
            }
        } else {
            meteringExplanation = R.string.metering_status_day;
        }
        return FlipboardManager.getInstance().getAppContext().getString(meteringExplanation);
    }

    public static AccessType getAccessType(Context context, FeedItem item) {
        // Starts as NONE and is raised to FULL or COUNTED; NONE is returned only when neither rule
        // applies.
        AccessType access = AccessType.NONE;
        // Null items, unmetered items and items without a content service are always fully
        // readable.
        if (item == null || !item.getMeteringEnabled() || item.getContentService() == null) {
            log.debug("Allowed to read item because item is not NYT or not metered");
            //item isn't subject to paywall
            access = AccessType.FULL;
        } else {
            String serviceId = item.getContentService();
            Account account = FlipboardManager.getInstance().getUser().getAccountForService(serviceId);
            if (account != null && account.hasActiveSubscription()) {
                //user is already subscribed to service
                log.debug("Allowed to read item because user is entitled");
                access = AccessType.FULL;
            } else {
                //item is subject to paywall. figure out if this is new news or old news
                ensurePreferences(context, serviceId);
                ConfigService configService = FlipboardManager.getInstance().findService(serviceId);
                SharedPreferences prefs = preferencesByService.get(serviceId);
                String sourceKey = getSourceKey(item.getSourceURL());
                // A previously read article stays free until meteringReadArticleExpirationTime
                // seconds pass. Example: with 86,400 s, a read 25 hours ago is 90,000,000 ms >
                // 86,400,000 ms, so its key is removed and it falls through to the quota check;
                // the period count is not lowered.
                if (prefs.contains(sourceKey)) {
                    log.debug("We've seen this article before: %s", sourceKey);
                    //article has been read previously. check expiration and allow reading if needed
                    long timeItemRead = prefs.getLong(sourceKey, -1);
                    long millisSinceItemRead = System.currentTimeMillis() - timeItemRead;
                    if (millisSinceItemRead > configService.meteringReadArticleExpirationTime * 1000L) {
                        //remove from list of read articles because it is expired
                        log.debug("But it's expired, last used %d ms ago", millisSinceItemRead);
                        prefs.edit().remove(sourceKey).apply();
                    } else {
                        //allow to read because we've read it previously
                        access = AccessType.FULL;
                    }
                }
                // Called even when access is already FULL, which also resets an expired period.
                // COUNTED means the read fits under the limit; the count itself only grows in
                // recordItemRead.
                int itemsRead = getItemsReadThisPeriod(context, serviceId);
                //allow to read because the limit for this period hasn't been reached
                if (access == AccessType.NONE && itemsRead < configService.meteringMaxArticleCountPerSession) {
                    log.debug("Allowed to read item because we havent reached the daily limit yet (%d/%d)", itemsRead, configService.meteringMaxArticleCountPerSession);
                    access = AccessType.COUNTED;
                }
            }
        }
        log.debug("Allowed to read item? %s", access);

        return access;
    }

    /**
     * An article counts as seen while its key exists in the service's file, whatever its age.
     */
    private static boolean hasSeenItem(Context context, FeedItem item) {
        ensurePreferences(context, item.getContentService());
        return preferencesByService.get(item.getContentService()).contains(getSourceKey(item.getSourceURL()));
    }

    public static void recordItemRead(Context context, FeedItem item) {
        if (!item.getMeteringEnabled()) return;
        ConfigService configService = item.getContentConfigService();
        if (configService == null) return;
        ensurePreferences(context, item.getContentService());
        SharedPreferences prefs = preferencesByService.get(item.getContentService());
        String sourceKey = getSourceKey(item.getSourceURL());
        // Already-seen articles are never counted again.
        if (!prefs.contains(sourceKey)) {
            int itemsRead = getItemsReadThisPeriod(context, item.getContentService()) + 1;
            // Example: max 10 with 10 reads gives 11 > 10, so nothing is stored and the article
            // gets no timestamp either.
            if (itemsRead <= configService.meteringMaxArticleCountPerSession) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("items_read_this_period", itemsRead);
                long currentTime = System.currentTimeMillis();
                editor.putLong(sourceKey, currentTime);
                // The period starts at the first counted read after a reset, not at a calendar
                // boundary.
                if (!prefs.contains("start_of_period")) {
                    editor.putLong("start_of_period", currentTime);
                }
                // apply updates the in-memory preferences at once and writes to disk
                // asynchronously, so an immediate later read sees the new values.
                editor.apply();
                log.debug("Item not read yet, items read today including this one: %d", itemsRead);
            } else {
                log.debug("Item count has exceeded metering units");

            }
        }
    }

    private static void ensurePreferences(Context context, String serviceId) {
        if (preferencesByService == null) {
            preferencesByService = new HashMap<>(10);
        }
        if (!preferencesByService.containsKey(serviceId)) {
            // Each service gets its own private preferences file whose name is built from the
            // service id.
            SharedPreferences sp = context.getSharedPreferences("shared_prefs_metering_" + serviceId, Context.MODE_PRIVATE);
            preferencesByService.put(serviceId, sp);
        }
    }

    public static int getItemsReadThisPeriod(Context context, String serviceId) {
        ensurePreferences(context, serviceId);
        SharedPreferences prefs = preferencesByService.get(serviceId);
        // Without a stored start no period is running, and the stored count, 0 by default, is
        // returned unchanged.
        if (prefs.contains("start_of_period")) {
            long startOfPeriod = prefs.getLong("start_of_period", 0);
            ConfigService configService = FlipboardManager.getInstance().findService(serviceId);
            Calendar startOfPeriodDate = Calendar.getInstance();
            startOfPeriodDate.setTimeInMillis(startOfPeriod);
            Calendar todayDate = Calendar.getInstance();
            // A null or "day" unit compares day of year, "week" week of year, and anything else
            // the month.
            int dateType;
            if (configService.meteringTimeUnit == null || configService.meteringTimeUnit.equals("day")) {
                dateType = Calendar.DAY_OF_YEAR;
            } else {
                if (configService.meteringTimeUnit.equals("week")) {
                    dateType = Calendar.WEEK_OF_YEAR;
                } else {
                    dateType = Calendar.MONTH;
                }
            }
            int periodDiff = todayDate.get(dateType) - startOfPeriodDate.get(dateType);
            // The period ends after meteringUnitsPerSession units or whenever the calendar year
            // has advanced. Example: weekly with 1 unit, a start in week 10 and now week 11 give
            // diff 1 >= 1, so start and count are cleared and 0 is returned; from December 31 to
            // January 1 the year check alone resets it.
            if (periodDiff >= configService.meteringUnitsPerSession || todayDate.get(Calendar.YEAR) > startOfPeriodDate.get(Calendar.YEAR)) {
                //clear period
                prefs.edit().remove("start_of_period").remove("items_read_this_period").apply();
            }
        }
        return prefs.getInt("items_read_this_period", 0);
    }

    /**
     * Strips the scheme from the sourceUrl (keeping the colon) and returns it as a key, or null if it's null.
     */
    private static String getSourceKey(String sourceUrl) {
        if (sourceUrl == null) return null;
        int index = sourceUrl.indexOf(':');
        if (index <= 0) {
            return sourceUrl;
        }
        return sourceUrl.substring(index);
    }

    /**
     * FULL means readable without counting, COUNTED readable as a new read within the limit, NONE
     * neither.
     */
    public enum AccessType {
        FULL, COUNTED, NONE
    }

    public enum ExitPath {
        signIn, cancel, readArticle, subscribe
    }

    /**
     * Carries the formatted footer text built by getMeteringFooter as a JSON bean.
     */
    public static class MeteringFooter extends JsonBean {
        public final String meterMessage;

        public MeteringFooter(String meterMessage) {
            this.meterMessage = meterMessage;
        }
    }

    public enum MeteringViewUsageType {
        roadblockPage
    }
}
