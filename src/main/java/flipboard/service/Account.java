/*
 * Represents one user's sign-in at a service. It pairs a UserService record, which holds the
 * service's user data, with a small Meta bean that holds tokens, the read-later flag and chosen
 * share targets. An account is built either from a UserService directly or from a database row,
 * where a JSON descriptor blob is preferred and separate columns are the fallback. Changes to Meta
 * go through save(), which flags the Meta as modified and posts a task that hands the account to
 * its owning User for storage. Most getters forward to userService, so they need it to be
 * non-null.
 */
package flipboard.service;

import flipboard.json.Json;
import flipboard.json.JsonBean;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.Cookie;
import flipboard.model.UserService;
import flipboard.toolbox.Format;
import flipboard.toolbox.Util;

import java.util.List;
import java.util.Map;

/**
 * A user's account at a service, with its meta data.
 */
public class Account implements ContentDrawerListItem, LabeledItem {

    private final User user;

    /**
     * May be null if a constructor is handed null; isSignedIn() tests exactly this.
     */
    private UserService userService;

    /**
     * Starts as a default Meta with read-later off and no tokens or targets. The database
     * constructor or setMeta may replace it.
     */
    Meta meta = new Meta();

    /**
     * Database row id. Accounts built from a UserService keep 0 until setAccountId is called, and
     * getId() returns the same value.
     */
    private int accountId;

    public Account(User user, UserService userService) {
        this.user = user;
        this.userService = userService;
    }

    /**
     * A save is queued only when the flag differs from the fresh Meta's false, so passing true
     * queues a save and passing false does nothing.
     */
    public Account(User user, UserService userService, boolean isReadLaterService) {
        this(user, userService);
        setReadLaterService(isReadLaterService);
    }

    /**
     * Loads an account from the current database row. A present "descriptor" blob marks the JSON
     * layout, where both the UserService and the Meta come from JSON blobs. Without that blob, the
     * UserService is rebuilt from columns and two Meta fields are read through MagazineMetadata,
     * after which save() queues a write of the account.
     */
    public Account(User user, DatabaseHandler databaseHandler) {
        this(user, (UserService) null);
        accountId = databaseHandler.getInt("id");
        byte[] blob = databaseHandler.getBlob("descriptor");
        boolean lazyLoad = blob != null;
        if (lazyLoad) {
            userService = Json.fromBytes(blob, UserService.class);
        }
        // Also reached when decoding the descriptor gives null, so the columns act as a fallback
        // in both layouts.
        if (userService == null) {
            // Construct userservice from a bunch of columns
            userService = new UserService(databaseHandler.getString("email"), databaseHandler.getString("name"),
                    databaseHandler.getString("profile"), null, databaseHandler.getString("screenName"),
                    databaseHandler.getString("service"), databaseHandler.getString("serviceId"),
                    null, null, false, 0L, null, null, null, false, null, null);
        }

        byte[] metaBytes = databaseHandler.getBlob("metaData");
        // In the JSON layout, a missing metaData blob leaves the default Meta in place.
        if (lazyLoad) {
            if (metaBytes != null) {
                meta = Json.fromBytes(metaBytes, Meta.class);
            }
        } else {
            MagazineMetadata md = new MagazineMetadata(this);
            md.loadMetadata(metaBytes);
            this.meta.isReadLaterService = md.getBoolean("isReadLaterService");
            this.meta.selectedShareTargets = md.getMap("selectedShareTargets");
            save();
        }
    }

    /** Whether the account is signed in to its service, that is, holds the service's user data. */
    public boolean isSignedIn() {
        return getUserService() != null;
    }

    public UserService getUserService() {
        return userService;
    }

    public Meta getMeta() {
        return meta;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public String getUserId() {
        return userService.getUserid();
    }

    public void setName(String name) {
        userService.setName(name);
    }

    public String getScreenName() {
        return userService.getScreenname();
    }

    public void setScreenName(String screenName) {
        userService.setScreenname(screenName);
    }

    public String getEmail() {
        return userService.getEmail();
    }

    public String getProfileImageUrl() {
        return userService.getProfileImageUrl();
    }

    public void setProfileImageUrl(String profileImageUrl) {
        userService.setProfileImageUrl(profileImageUrl);
    }

    public String getSubscriptionLevel() {
        return userService.getSubscriptionLevel();
    }

    public List<Cookie> getCookies() {
        return userService.getCookies();
    }

    private void setReadLaterService(boolean isReadLaterService) {
        if (this.meta.isReadLaterService != isReadLaterService) {
            this.meta.isReadLaterService = isReadLaterService;
            save();
        }
    }

    @Override
    public int getId() {
        return accountId;
    }

    /**
     * Compares only the service data and the Meta, which itself ignores tokens. accountId and user
     * play no part, so two rows with the same data compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Account) {
            Account that = (Account) o;
            return this.userService.equals(that.userService) && Util.equal(this.meta, that.meta);

        }
        return false;
    }

    /**
     * Mixes the same two fields as equals and counts nulls as 0. For example, both null gives 41 *
     * (41 * 5 + 0) + 0 = 8405.
     */
    @Override
    public int hashCode() {
        int result = 5;
        result = 41 * result + (this.userService == null ? 0 : this.userService.hashCode());
        result = 41 * result + (this.meta == null ? 0 : this.meta.hashCode());
        return result;
    }

    /**
     * Null arguments never match, so callers need not guard them.
     */
    public boolean matchesServiceAndUserId(String service, String userId) {
        if (service != null && userId != null && service.equals(userService.getService()) && userId.equals(userService.getUserid())) {
            return true;
        }
        return false;
    }

    /**
     * Joins service and user id with a colon; for example, service "svc" and user id "42" give
     * "svc:42".
     */
    public String getAccountKey() {
        return userService.getService() + ":" + userService.getUserid();
    }

    @Override
    public String toString() {
        return Format.format("Account[%s:%s: %s: meta=%s]",
                userService.getService(), userService.getUserid(),
                userService.getScreenname(), meta);
    }

    @Override
    public String getName() {
        return this.userService.getName();
    }

    @Override
    public String getDescription() {
        return this.userService.getScreenname();
    }

    @Override
    public String getIcon() {
        return this.userService.getProfileImageUrl();
    }

    @Override
    public int getUnreadCount() {
        return 0;
    }

    public boolean isReadLaterService() {
        return meta.isReadLaterService;
    }

    @Override
    public boolean isFolder() {
        return false;
    }

    /**
     * Only the two paywalled services can return true, and only when their level is anything but
     * "none". A null level also counts here, since "none".equals(null) is false.
     */
    public boolean hasSubscription() {
        if ("nytimes".equals(userService.getService())) {
            return hasNytimesSubscription();
        } else if ("ft".equals(userService.getService())) {
            return hasFtSubscription();
        }
        return false;
    }

    /**
     * Checks if user has an active subscription that gives them full access to content from the service
     *
     * @return if user has an active subscription
     */
    public boolean hasActiveSubscription() {
        if ("nytimes".equals(userService.getService())) {
            return hasNytimesFullAccess();
        } else if ("ft".equals(userService.getService())) {
            return hasFtPremium();
        } else {
            // For every other service, any non-null level except "none" counts as active.
            return userService.getSubscriptionLevel() != null && !"none".equals(userService.getSubscriptionLevel());
        }
    }

    private boolean hasNytimesSubscription() {
        return !"none".equals(userService.getSubscriptionLevel());
    }

    /**
     * Full access depends on the device: phones need level "all" or "smartphone", and tablets need
     * "all" or "tablet". For example, level "tablet" on a phone gives false.
     */
    private boolean hasNytimesFullAccess() {
        if (!FlipboardManager.getInstance().isTablet()) {
            return "all".equals(userService.getSubscriptionLevel()) || "smartphone".equals(userService.getSubscriptionLevel());
        } else {
            return "all".equals(userService.getSubscriptionLevel()) || "tablet".equals(userService.getSubscriptionLevel());
        }
    }

    private boolean hasFtSubscription() {
        return !"none".equals(userService.getSubscriptionLevel());
    }

    private boolean hasFtPremium() {
        return "premium".equals(userService.getSubscriptionLevel());
    }

    /**
     * Names the same two services that hasSubscription and hasActiveSubscription treat specially.
     */
    public static boolean isPaywalledService(String service) {
        return "nytimes".equals(service) || "ft".equals(service);
    }

    /**
     * The title comes from the service user's name, so setting one here always throws.
     */
    @Override
    public void setTitle(String ignored) {
        throw new RuntimeException("Cannot set title on an account!");
    }

    @Override
    public String getTitle() {
        return userService.getName();
    }

    @Override
    public String getService() {
        return userService.getService();
    }

    @Override
    public String getTitleSuffix() {
        return null;
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    @Override
    public boolean isInvisible() {
        return false;
    }

    @Override
    public void setIsInvisible(boolean isInvisible) {
        // Visibility is not stored for accounts
    }

    // Implement ContentDrawerListItem
    @Override
    public boolean hideImageURL() {
        return false;
    }

    @Override
    public int getItemType() {
        return 2;
    }

    @Override
    public boolean isVerified() {
        return false;
    }

    @Override
    public boolean canEdit() {
        return true;
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        return null;
    }

    @Override
    public String getLabel() {
        return "accounts";
    }


    /**
     * Per-account settings kept next to the service data and read from and written as JSON. equals
     * and hashCode look only at isReadLaterService and selectedShareTargets, and ignore the tokens
     * and the modified flag.
     */
    public static class Meta extends JsonBean {
        public String accessToken;
        public String refreshToken;
        public boolean isReadLaterService;
        public Map<String, Object> selectedShareTargets;
        /**
         * Set to true by save() and set back to false once the posted save task has run.
         */
        transient boolean modified;

        /**
         * For example, read-later on and no targets gives 79 * (79 * 7 + 1) + 0 = 43766.
         */
        @Override
        public int hashCode() {
            int result = 7;
            result = 79 * result + (this.isReadLaterService ? 1 : 0);
            result = 79 * result + (this.selectedShareTargets == null ? 0 : this.selectedShareTargets.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Meta) {
                Meta that = (Meta) o;
                return that.isReadLaterService == this.isReadLaterService &&
                        Util.equal(that.selectedShareTargets, this.selectedShareTargets);
            }
            return false;
        }
    }

    /**
     * Marks the meta data as modified and hands the account to the user to be saved in a task
     */
    public void save() {
        meta.modified = true;
        // The write runs later in the posted task, not in the caller. Meanwhile modified stays
        // true, which marks a save as pending.
        FlipboardManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                user.saveAccount(Account.this);
                meta.modified = false;
            }
        });
    }
}
