/*
 * Keeps one user's accounts, subscribed sections, magazines and server-synced state, and stores
 * each in the local "accounts", "sections", "userstate" and "magazines" tables, keyed by uid. The
 * constructor loads all of these from the database. Local edits go through syncState, which
 * applies a StateUpdate under lock, snapshots the section list into pendingState and schedules a
 * delayed put to the server. syncFromServer and fetchUserInfo pull the server's state and
 * reconcile it through applyServerState. Changes reach listeners through the Observable base,
 * messageBus, userBus and the static updateBus.
 */
package flipboard.service;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import flipboard.resources.Resources2.StringRes;
import flipboard.fcm.FcmManager;
import flipboard.io.FavoritesRepository;
import flipboard.io.SectionDataCache;
import flipboard.json.Json;
import flipboard.json.TypeReference;
import flipboard.model.Ad;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.ConfigService;
import flipboard.model.DefaultSectionInfo;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.FirstRunSection;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MagazineListResult;
import flipboard.model.TocSection;
import flipboard.model.UserInfo;
import flipboard.model.UserService;
import flipboard.model.UserState;
import flipboard.model.WebLink;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.UnreadNotificationsResponse;
import flipboard.model.utils.ConversionHelper;
import flipboard.terms.TermsOfUse;
import flipboard.terms.TermsUnknown;
import flipboard.toolbox.Format;
import flipboard.toolbox.Observable;
import flipboard.toolbox.Observer;
import flipboard.toolbox.RecycleBin;
import flipboard.toolbox.events.EmptySubscriber;
import flipboard.toolbox.events.EventRelay;
import flipboard.toolbox.events.LoggingSubscriber;
import flipboard.toolbox.events.MessageBus;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageEvents;
import flipboard.util.AccountHelper;
import flipboard.util.Callback;
import flipboard.util.CrashReporter;
import flipboard.util.Log;
import flipboard.util.OnboardingPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The user: accounts, sections, magazines and the state synced with the server.
 */
public class User extends Observable<User, User.Message, Object> implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Static, so it is shared by every User instance. It carries UserSessionWithFlag after the
	 * section list changes (load, server apply, insert, reorder, remove) and UserSession after a
	 * source domain is muted.
	 */
	public static final EventRelay<UserHolder> updateBus = new EventRelay<>();

	/**
	 * When true, syncState drops its first skip clause, so state is queued even for a user without
	 * uid or in briefing mode without an account. The updatingSections and unchanged-update skips
	 * still apply.
	 */
	public boolean suppressSync = false;

	public static final Log log = Log.getLog("service");

	/**
	 * "0" means no uid: hasUid and isValidUid compare against it, and setUid refuses it. Once a
	 * real uid is set it can never change.
	 */
	public String uid; //set once the userid is known
	/**
	 * The state last read from the database or accepted from the server. getRevision reports -1
	 * while it is null.
	 */
	UserState userState;
	/**
	 * Written by refreshUnreadCount and setUnreadCount. Each change is announced as
	 * UNREAD_NOTIFICATIONS_UPDATED.
	 */
	public int unreadNotificationCount;

	/**
	 * The main section list, kept ordered by position; loadSections puts cover stories at index 0.
	 * sortSections replaces this field with a new list, so a reference taken earlier keeps the old
	 * order. The copy-on-write list lets loops iterate while other code removes sections.
	 */
	public List<Section> sections = new CopyOnWriteArrayList<>();

	/**
	 * Sections that are not part of the user's section list.
     */
	List<Section> pendingSections = new ArrayList<>(5);

	/**
	 * Keyed by Account.getAccountKey(). updateServices removes every entry whose key is not one of
	 * the "service:userid" strings it builds, so keys in another form do not survive a service
	 * update.
	 */
	public final Map<String, Account> accounts = new ConcurrentHashMap<>(30);

	/**
	 * The notifications section, created only when a flipboard account exists or a uid is set.
	 * getFlipboardSection creates it lazily and returns null without a uid.
	 */
	Section flipboardSection;

	/**
	 * Whether status updates are shown.
	 */
	private boolean showStatusUpdates;

	/**
	 * Last reported sync status.
	 */
	private Message syncStatus;

	/**
	 * True only while applyServerState rebuilds the list. It makes the nested syncState calls from
	 * insertSection and removeSectionInternal skip queuing, so state just received is not pushed
	 * straight back.
	 */
	private boolean updatingSections;

	/**
	 * Guards pendingState, syncNeeded and syncTimer, and serialises every StateUpdate applied by
	 * syncState. Java monitors are reentrant, so a StateUpdate may call syncState again on the
	 * same thread.
	 */
	final Object lock = new Object();

	/**
	 * Added to every section this user loads or inserts and detached in removeSectionInternal. It
	 * reacts only to RELOGIN.
	 */
	final Observer<Section, Section.Message, Object> sectionListener;

	/**
	 * A snapshot waiting to be put to the server, or null. While it is set, syncFromServer and
	 * fetchUserInfo refuse to run, so server data cannot overwrite unsent local edits.
	 */
	public UserState pendingState;
	/**
	 * The time in ms when a sync was queued, or 0 when none is. The database stores it in seconds,
	 * and loadUserState multiplies by 1000 on read. For example, 12,345 ms is stored as 12 and
	 * read back as 12,000.
	 */
	long syncNeeded;
	/**
	 * The one scheduled put. scheduleSyncDelayed cancels the previous task before setting a new
	 * one, and the task checks that it is still this field before sending.
	 */
	TimerTask syncTimer;

	/**
	 * Time in ms of the last cover stories refresh. It is stored in seconds like syncNeeded.
	 */
	long lastRefresh;
	/**
	 * Set at the start of each fetchUserInfo, so failed fetches also count. shouldRefresh waits
	 * 120,000 ms after it.
	 */
	long lastFetchTime;
	/**
	 * Null until loaded from the database or fetched. getMagazines and findMagazine start a fetch
	 * when it is null.
	 */
	List<Magazine> magazines;
	/**
	 * The number of magazine requests still in flight; 0 means idle. fetchMagazines sets it to 2,
	 * one per request, and each response or error decrements it.
	 */
	AtomicInteger magazineFetchCount = new AtomicInteger();

	List<Magazine> contributorMagazines;
	/** Whether this user has set their profile to private */
	public boolean privateProfile;

	/**
	 * A cache for getRecommendedBoards2. Only results that report isValid are stored, and
	 * clearRecommendedBoards empties it.
	 */
	private RecommendedBoards recommendedBoards;

	final FlipboardManager flipboardManager = FlipboardManager.getInstance();
	/**
	 * A pool of reusable MutedAuthor probes for isItemAuthorMuted, so checking every feed item
	 * does not allocate a new object each time.
	 */
	private RecycleBin<Class> mutedAuthorPool = new RecycleBin<Class>(1, 3);
	/**
	 * The same preferences the constructor reads. It holds the flea flag and the local flip and
	 * like counters.
	 */
	private SharedPreferences preferences = FlipboardManager.getInstance().getPreferences();
	public final MessageBus<UserEvent, Message> messageBus = new MessageBus<UserEvent, Message>();
	public final MessageBus<ItemActionEvent, ItemActionMessage> itemActionBus = new MessageBus<>();
	public final MessageBus<UserBusMessage, UserBusMessage.Type> userBus = new MessageBus<>();

	/**
	 * One-shot sync listeners. Each is also registered as an observer, and all are removed once
	 * notifySyncStatus reports SYNC_FAILED or SYNC_SUCCEEDED.
	 */
	private final ArrayList<Observer<User, Message, Object>> listeners = new ArrayList<Observer<User, Message, Object>>();

	/**
	 * The kinds of item action that ItemActionEvent carries on itemActionBus.
	 */
	public enum ItemActionMessage {
		FLAGGED_ITEM,
		DISINTEREST,
		OFF_TOPIC,
		MUTED_ITEM,
		UNMUTED_SOURCE
	}

	/**
	 * Pairs an ItemActionMessage with the feed item it concerns.
	 */
	public static class ItemActionEvent extends MessageBus.Message<ItemActionMessage> {
		public final FeedItem item;
		public ItemActionEvent(ItemActionMessage type, FeedItem item) {
			super(type);
			this.item = item;
		}
	}

	/**
	 * The base of messages posted on userBus. titleResId is a string resource for the message
	 * title.
	 */
	@Deprecated
	public static abstract class UserBusMessage extends MessageBus.Message<UserBusMessage.Type> {
		public final int titleResId;

		public UserBusMessage(Type type, int titleResId) {
			super(type);
			this.titleResId = titleResId;
		}

		/**
		 * Message types posted to the user bus.
		 */
		public enum Type {
			ITEM_HIDDEN, SOURCE_MUTED
		}
	}

	/**
	 * Posted by hideItemUrl, with the story-hidden title, and by postItemHidden, with the
	 * hidden-item text.
	 */
	public static class ItemHiddenMessage extends UserBusMessage {
		public final FeedItem item;

		public ItemHiddenMessage(FeedItem item, int titleResId) {
			super(Type.ITEM_HIDDEN, titleResId);
			this.item = item;
		}
	}

	/**
	 * Posted on the UI thread by muteAuthors and muteSourceDomain.
	 */
	public static class SourceMutedMessage extends UserBusMessage {
		public SourceMutedMessage(int titleResId) {
			super(Type.SOURCE_MUTED, titleResId);
		}
	}

	/** Messages the user can send to listeners. */
	public enum Message {
		/** New section has been added. */
		SECTION_ADDED,
		/** Section removed. */
		SECTION_REMOVED,
		/** Sync with the server started. */
		SYNC_STARTED,
		/** Remote sync error. */
		SYNC_FAILED,
		/** Remote sync was completed. */
		SYNC_SUCCEEDED,
		/** User account was added. */
		ACCOUNT_ADDED,
		/** User account was removed. */
		ACCOUNT_REMOVED,
		GROUP_MAGAZINE_CREATED,
		/** The list of user magazines changed. */
		MAGAZINES_CHANGED,
		MAGAZINE_REMOVED,
		BOARD_REMOVED,
		BOARDS_CHANGED,
		COMMUNITY_GROUP_UPDATED,
		/**
		 * Posted by muteAuthor and unmuteAuthors after the muted author list changes.
		 */
		MUTED_AUTHORS_CHANGED,
		/** Emitted when the number of unread notifications changes. */
		UNREAD_NOTIFICATIONS_UPDATED,
		/**
		 * Posted when a profile section's follow flag is set optimistically, and again if the
		 * server call fails and the flag is rolled back.
		 */
		FOLLOWING_CHANGED,
		/**
		 * Posted by adjustFlipCount and adjustLikeCount after a local counter changes.
		 */
		METRICS_CHANGED,
		/**
		 * Posted by clearRecommendedBoards.
		 */
		RECOMMENDATIONS_CHANGED;
	}

	/**
	 * Builds the user from the database. Every loader queries by uid, so uid is assigned before
	 * any of them run.
	 */
	public User(String uid) {
		if (!TextUtils.isEmpty(uid) && !uid.equals("0")) {
			// If a non-zero uid is being loaded from disk, be sure to set the uid for crashlytics
			Crashlytics.setUserIdentifier(uid);
		} else if (!TextUtils.isEmpty(this.uid) && !this.uid.equals("0")) {
			// Otherwise remove the user id from crashlytics
			Crashlytics.setUserIdentifier(null);
		}

		this.uid = uid;

		// On RELOGIN it resets the section on a background thread, then shows the relogin alert on
		// the UI thread. The message value is cast to String for the alert.
		sectionListener = new Observer<Section, Section.Message, Object>() {
			@Override
			public void onChanged(final Section section, Section.Message message, final Object value) {
				if (message == Section.Message.RELOGIN) {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... voids) {
							if (section != null) {
								section.reset();
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void aVoid) {
							AlertDialogs.INSTANCE.showReloginAlert((String) value);
						}
					}.execute();
				}
			}
		};

		// Order matters here. Accounts load before sections, because loadSections discards private
		// sections whose service has no account. The userstate row is created first so that later
		// updateRows calls on it have a row to update.
		createUserStateRow();
		loadUserState();
		loadAccounts();
		loadMagazines(true);
		loadSections();

		SharedPreferences preferences = flipboardManager.getPreferences();
		showStatusUpdates = preferences.getBoolean("show_status_updates", true);
		// Keeps showStatusUpdates current through onSharedPreferenceChanged for as long as this
		// user is registered.
		preferences.registerOnSharedPreferenceChangeListener(this);

		// A state already stored on disk counts as a successful sync, so syncFromServer is not
		// blocked by a SYNC_STARTED status.
		syncStatus = hasUserState() ? Message.SYNC_SUCCEEDED : Message.SYNC_FAILED;
		if (!isFlipboardAccountAbsent()) {
			createFlipboardSection();
		}

		// Clear the legacy items column once.
		if (!preferences.getBoolean("has_cleared_old_item_storage", false)) {
			// The flag is written before the clear is scheduled, so the clear is attempted only
			// once, even if it fails.
			preferences.edit().putBoolean("has_cleared_old_item_storage", true).apply();
			FlipboardManager.getInstance().runOnIo(new Runnable() {
				@Override
				public void run() {
					clearOldItemStorage();
				}
			});
		}
	}

	/**
	 * Get the list of web links for a given serviceID
	 */
	public List<WebLink> getLinksForService(String serviceID) {
		// Returns an empty list, never null, when the id is null, there is no account, or the
		// service has no links.
		List<WebLink> webLinks = Collections.emptyList();
		if (serviceID != null) {
			Account account = getAccountForService(serviceID);
			if (account != null) {
				UserService userService = account.getUserService();
				if (userService != null && userService.getLinks() != null) {
					webLinks = userService.getLinks();
				}
			}
		}
		return webLinks;
	}

	/**
	 * Retrieves an optional message from the server to display in alert dialog on app rating and feedback alert
	 */
	public String getRateMeReply() {
		if (userState == null || userState.state == null || userState.state.data == null) {
			return null;
		}
		return userState.state.data.rateMeReply;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
		// Only this key is tracked. The default of true matches the constructor's read.
		if (s.equals("show_status_updates")) {
			showStatusUpdates = sharedPreferences.getBoolean(s, true);
		}
	}

	/**
	 * Sets the auth id for the first time. Can't be set more than once.
	 */
	public void setUid(final String uid) {
		// A second call with the same uid does nothing, and one with a different uid throws. The
		// uid can therefore only go from "0" to one real value.
		if (uid.equals("0")) throw new IllegalArgumentException("cannot set a user's uid to 0");
		if (hasUid()) {
			// don't set the uid if it's already set
			if (!this.uid.equals(uid)) {
				throw new IllegalArgumentException(Format.format("warning new uid doesn't match existing: %s vs %s", uid, this.uid));
			}
			return;
		}

		this.uid = uid;
		Crashlytics.setUserIdentifier(uid);
		// Rewrites the uid column of every loaded section row to the new uid. The next
		// loadSections queries by that uid, so the rows must carry it to be found.
		flipboardManager.useTable("sections", true, new DatabaseHandler() {
			@Override
			public void createTable() {
				final ContentValues values = new ContentValues();
				values.put("uid", uid);
				// One argument array is reused for each row, with the section number filled in
				// before each update.
				final String[] whereArgs = new String[1];
				for (Section section : sections) {
					whereArgs[0] = String.valueOf(section.getSectionNumber());
					if (updateRows(values, "id = ?", whereArgs)) {
						log.info("update user for section %s", section.getDisplayTitle());
					} else {
						log.error("failed to update section uid: %s", uid);
					}
				}
			}
		});

		flipboardManager.setUser(this);

		// createUserStateRow inserts only when no row exists. saveUserState then writes the
		// current state, which was loaded or built under the old "0" uid.
		createUserStateRow();
		saveUserState();
		createFlipboardSection();
		refreshUnreadCount();

		// Activation is tracked only while onboarding is still at state 0.
		if (OnboardingPrefs.getOnboardingState() == 0) {
			AccountHelper.trackActivation("firstlaunch");
		}
	}

	private void createFlipboardSection() {
		// The section uses NOTIFICATIONS_PATH under the "flipboard" service and is flagged as a
		// member.
		flipboardSection = new Section(Section.NOTIFICATIONS_PATH, null, null, "flipboard", null, false);
		flipboardSection.setMemberFlag(true);
	}

	/**
	 * Flipboard service is considered absent if the user is absolutely unauthenticated.
	 *
	 * @return true if the user is unauthenticated.
     */
	public final boolean isFlipboardAccountAbsent() {
		// A linear scan over accounts, so its cost grows with the number of accounts.
		return getAccountForService("flipboard") == null;
	}

	public final boolean hasUid() {
		return !uid.equals("0");
	}

	/**
	 * Whether the server knows this user: it has a uid, with or without a Flipboard account (an
	 * account is isFlipboardAccountAbsent's question).
	 */
	public boolean isLoggedIn() {
		return hasUid();
	}

	/** Whether experiments handed out to test users ("experiments_from_flea") apply to this user. */
	public boolean isFleaEnabled() {
		return preferences.getBoolean("flea_enabled", false);
	}

	/** Writes the user state to the database. */
	public void save() {
		saveUserState();
	}

	/** Whether the sign-in tile of a service is kept out of the TOC: the user already has an account for it. */
	public boolean isServiceHidden(String serviceId) {
		return hasAccountForService(serviceId);
	}

	/** Whether briefing content may be shown to this user. */
	public boolean canShowBriefing() {
		return isAllowed();
	}

	/** Drops a pending state sync, so the next {@link #syncState} starts from the current sections. */
	public void resetState() {
		// Only the in-memory fields change here. The syncNeeded column keeps its stored value
		// until saveUserState or syncState writes it again.
		synchronized (lock) {
			if (syncTimer != null) {
				syncTimer.cancel();
				syncTimer = null;
			}
			pendingState = null;
			syncNeeded = 0;
		}
	}

	/** Whether the user is set up: first launch is done and the sections are loaded. */
	public boolean isInitialized() {
		return !flipboardManager.isFirstLaunch() && isReady();
	}

	/** Whether the sections have been loaded. */
	public boolean isReady() {
		return hasSections();
	}

	/** A signed-in user accepted the terms when the account was made; an anonymous user has not. */
	public boolean needsTermsAcceptance() {
		return isFlipboardAccountAbsent();
	}

	/** Whether the user state on the server is not yet this user's: none stored, or another user id's. */
	public boolean needsUserStateUpdate() {
		// userid is numeric and uid is a string, so the two are compared as text. For example,
		// userid 123 against uid "123" matches and needs no update.
		return hasUid() && (userState == null || !String.valueOf(userState.userid).equals(uid));
	}

	/** Tells listeners of the user's sections that their content has been updated. */
	public void onSectionsUpdated() {
		User.updateBus.post(new UserSessionWithFlag(this));
	}

	/** Fetches the user info again when the app comes back to the foreground and the last fetch is stale. */
	public void onAppForegrounded() {
		if (shouldRefresh(System.currentTimeMillis())) {
			fetchUserInfo(null);
		}
	}

	public Section getFlipboardSection() {
		// Null without a uid. Callers such as refreshUnreadCount use that to detect an
		// unregistered user.
		if (hasUid()) {
			if (flipboardSection == null) {
				createFlipboardSection();
			}
			return flipboardSection;
		} else {
			return null;
		}
	}

	/**
	 * Refresh the unread count.
	 */
	public void refreshUnreadCount() {
		//skip the call if unregistered user
		if (getFlipboardSection() == null) {
			return;
		}

		//make the call
		FlipboardManager.getInstance().getFlapClient().getClient().getUnreadCount("flipboard")
				.subscribeOn(Schedulers.io())
				.doOnNext(new Action1<UnreadNotificationsResponse>() {
					@Override
					public void call(UnreadNotificationsResponse response) {
						// The count is read for the notifications section's remote id. It is
						// announced to both messageBus subscribers and observers.
						unreadNotificationCount = response.getUnreadCount(flipboardSection.getRemoteId());
						messageBus.post(new UserEvent(Message.UNREAD_NOTIFICATIONS_UPDATED, User.this, null));
						notifyObservers(Message.UNREAD_NOTIFICATIONS_UPDATED, null);
					}
				})
				.doOnError(new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						// Errors are only logged. The count keeps its previous value, and the
						// empty subscriber ends the stream quietly.
						Log.MAIN.info("Error updating notification count: %s", throwable.getMessage());
					}
				})
				.subscribe(new EmptySubscriber<UnreadNotificationsResponse>());
	}

	/**
	 * Set the unread count manually.
	 */
	public void setUnreadCount(int unreadNotificationCount) {
		// Unlike refreshUnreadCount, this posts only to messageBus, not to observers, and only
		// when the value actually changes.
		if (unreadNotificationCount != this.unreadNotificationCount) {
			this.unreadNotificationCount = unreadNotificationCount;
			messageBus.post(new UserEvent(Message.UNREAD_NOTIFICATIONS_UPDATED, User.this, null));
		}
	}

	public boolean hasSections() {
		return sections != null && !sections.isEmpty();
	}

	/** The user state last loaded or received from the server; null before that. */
	public UserState getUserState() {
		return userState;
	}

	/** True if server user state has been successfully loaded. */
	public boolean hasUserState() {
		return userState != null;
	}

	/** Return user account info for a given service, or null. */
	public Account getAccountForService(String serviceName) {
		// Returns the first match in map iteration order. ConcurrentHashMap does not specify that
		// order, so with two accounts for the same service, which one is returned is undefined.
		for (Account account : accounts.values()) {
			String service = account.getService();
			if (service != null && service.equals(serviceName)) {
				return account;
			}
		}
		return null;
	}

	/** The user's id on the given service, or null without an account for it. */
	public String getServiceAccountId(String serviceId) {
		Account account = getAccountForService(serviceId);
		return account != null ? account.getUserId() : null;
	}

	public String getAccountUsername(String serviceId) {
		Account account = getAccountForService(serviceId);
		return account != null ? account.getScreenName() : null;
	}

	/**
	 * Whether the user has an account for the given service.
	 */
	public boolean hasAccountForService(String serviceName) {
		return getAccountForService(serviceName) != null;
	}

	/**
	 * Call this to replace all the UserServices for this user.
	 */
	public void updateServices(List<UserService> myServices, List<UserService> myReadLaterServices) {
		// Collects "service:userid" keys from both lists. Any stored account whose key is missing
		// is deleted before anything is saved.
		Set<String> keys = new HashSet<String>(30);
		if (myServices != null) {
			for (UserService us : myServices) {
				keys.add(us.getService() + ":" + us.getUserid());
			}
		}
		if (myReadLaterServices != null) {
			for (UserService us : myReadLaterServices) {
				keys.add(us.getService() + ":" + us.getUserid());
			}
		}

		// delete accounts for removed services.
		List<Account> accountsToRemove = new ArrayList<>(accounts.size());
		for (Map.Entry<String, Account> e : this.accounts.entrySet()) {
			if (!keys.contains(e.getKey())) {
				accountsToRemove.add(e.getValue());
			}
		}
		removeAccounts(accountsToRemove);

		if (myServices != null) {
			for (UserService us : myServices) {
				UserService userService = getUserServiceByName(us.getService());
				// Saves an incoming service when no stored UserService has its name, or when the
				// matching one is equal to it. saveAccount itself skips data that has not changed.
				if (userService == null || userService.equals(us)) {
					saveAccount(new Account(this, us));
				}
			}
		}
		if (myReadLaterServices != null) {
			for (UserService us : myReadLaterServices) {
				UserService userService = getUserServiceByName(us.getService());
				if (userService == null || userService.equals(us)) {
					// The third constructor argument marks read-later services, which
					// logoutOtherServices looks for later.
					saveAccount(new Account(this, us, true));
				}
			}
		}
	}

	/**
	 * Despite the parameter name, the argument is compared, ignoring case, against each account's
	 * service name.
	 */
	private UserService getUserServiceByName(String userid) {
		for (int i = 0; i < accounts.size(); i++) {
			Account a = accounts.get(i);
			if (a != null) {
				UserService us = a.getUserService();
				if (us != null && us.getService() != null && us.getService().equalsIgnoreCase(userid)) {
					return us;
				}
			}
		}
		return null;
	}

	/** Find section by key in pending and main sections and/or favorites. */
	public Section findSection(String remoteId) {
		if (remoteId == null) {
			return null;
		}
		Section section = findLocalSection(remoteId);
		if (section != null) {
			return section;
		}

		// Retries with the "auth/" prefix toggled. For example, "auth/flipboard/x" is retried as
		// "flipboard/x", and "sports" as "auth/sports".
		String otherId;
		if (remoteId.startsWith("auth/")) {
			otherId = remoteId.substring(5);
		} else {
			otherId = "auth/" + remoteId;
		}

		return findLocalSection(otherId);
	}

	/** Iterate over sections and return a pending/main/section with matching remoteId. */
	private Section findLocalSection(String remoteId) {
		if (remoteId != null) {
			// The search order is the notifications section, then pending sections, main sections
			// and favorites. The first match wins, so a pending copy hides a main one with the
			// same id.
			Section flipboardSection = getFlipboardSection();
			if (flipboardSection != null && remoteId.equals(flipboardSection.getRemoteId())) {
				return flipboardSection;
			}

			//check the pending sections
			for (Section section : pendingSections) {
				if (remoteId.equals(section.getRemoteId())) {
					return section;
				}
			}

			for (Section section : sections) {
				if (remoteId.equals(section.getRemoteId())) {
					return section;
				}
			}

			Section section = FavoritesRepository.findSectionById(remoteId);
			if (section != null) {
				return section;
			}
		}
		return null;
	}

	public Section getOrCreateSection(String remoteId) {
		// Defaults to the "flipboard" service, with no title or image and ungrouped items.
		return getOrAddSection(remoteId, null, null, "flipboard", null, false);
	}

	public Section getOrAddSection(String remoteId, String remoteItemId, String title, String service,
								   String imageURL, boolean groupItems) {
		Section section = findSection(remoteId);
		if (section == null) {
			section = new Section(remoteId, remoteItemId, title, service, imageURL, groupItems);
			// A new section goes only into pendingSections. It is neither saved nor synced until
			// something passes it to addSection.
			addPendingSection(section);
		}
		return section;
	}

    /**
     * Return an existing section if it exists in the sections list, or create a new pending section with info from the link.
     */
	public Section getOrAddSectionForLink(FeedSectionLink link) {
		Section existingSection = findSection(link.remoteid);
		if (existingSection == null) {
			Section newSection = new Section(link);
			addPendingSection(newSection);
			return newSection;
		} else {
			return existingSection;
		}
	}

	void loadAccounts() {
		// Loads every account row for this uid. An account with the same key as an earlier row
		// replaces it in the map.
		flipboardManager.useTable("accounts", true, new DatabaseHandler() {
			@Override
			public void createTable() {
				query("SELECT * FROM ACCOUNTS where uid = ?", uid);
				while (cursor.moveToNext()) {
					Account a = new Account(User.this, this);
					accounts.put(a.getAccountKey(), a);
					setCrashlyticsUsername(a);
				}
			}
		});
        log.debug("Loaded %,d accounts from database", accounts.size());
	}

    private void setCrashlyticsUsername(Account a) {
        // Only the flipboard account's screen name is reported to Crashlytics.
        // clearCrashlyticsUsername undoes it for the same service only.
        if ("flipboard".equals(a.getService())) {
            Crashlytics.setString("username", a.getScreenName());
        }
    }

    private void clearCrashlyticsUsername(Account a) {
        if ("flipboard".equals(a.getService())) {
            Crashlytics.setString("username", null);
        }
    }

	//synchronized update of an account
	public void saveAccount(final Account newData) {
		flipboardManager.useTable("accounts", true, new DatabaseHandler() {
			@Override
			public void createTable() {
				ContentValues values = new ContentValues();
				// Looked up by key before any change, to tell an update of a stored account from a
				// new one.
				Account existing = accounts.get(newData.getAccountKey());

				values.put("uid", uid);
				values.put("descriptor", Json.toJsonBytes(newData.getUserService()));
				// The old per-field columns are blanked; the account now lives in the descriptor
				// JSON and metaData.
				values.put("service", (byte[]) null);
				values.put("serviceId", (byte[]) null);
				values.put("name", (byte[]) null);
				values.put("screenName", (byte[]) null);
				values.put("email", (byte[]) null);
				values.put("image", (byte[]) null);
				values.put("profile", (byte[]) null);

				// metaData is filled from the incoming account's meta before that meta may be
				// replaced below.
				values.put("metaData", Json.toJsonBytes(newData.getMeta()));
				if (existing != null) {
					// An update keeps the stored row id and the in-memory meta object of the
					// existing account.
					newData.setAccountId(existing.getAccountId());
					newData.setMeta(existing.getMeta());

					// An unmodified, equal account returns here with no write, no map change and
					// no FCM retry.
					if (!newData.getMeta().modified && existing.equals(newData)) {
						return;
					}
					updateRows(values, "id = ?", new String[]{String.valueOf(existing.getAccountId())});
					log.info("Updated account: %s:%s", newData.getService(), existing.getAccountId());
					accounts.put(newData.getAccountKey(), newData);
				} else {
					// insertRow returns the new row id. A negative id skips only the log line: the
					// account still enters the map and ACCOUNT_ADDED is still posted.
					newData.setAccountId(insertRow(values));
					if (newData.getAccountId() >= 0)
                    	log.debug("added account: %s", newData);
					accounts.put(newData.getAccountKey(), newData);

					messageBus.post(new UserEvent(Message.ACCOUNT_ADDED, User.this, null, newData));

					// mark sections for this account as needing to be downloaded
					markSectionsForAccount(newData);

					if ("flipboard".equals(newData.getService())) {
						TermsOfUse.INSTANCE.getTermsState().post(new TermsUnknown());
					}
				}
				// Cleared after the write, so the next save of unchanged data takes the early
				// return above.
				newData.getMeta().modified = false;
				setCrashlyticsUsername(newData);

				if ("flipboard".equals(newData.getService())) {
					FcmManager.retryRegistration();
				}
			}
		});
	}

	/**
	 * Deletes each account's row by id, removes it from the map and posts ACCOUNT_REMOVED once per
	 * account. An empty list does nothing.
	 */
	public void removeAccounts(final List<Account> accountsToRemove) {
		flipboardManager.useTable("accounts", true, new DatabaseHandler() {
			@Override
			public void createTable() {
				final String[] whereArgs = new String[1];
				for (Account oldAccount : accountsToRemove) {
					whereArgs[0] = String.valueOf(oldAccount.getAccountId());
				log.info("removing account: %s", oldAccount);
					deleteRow("id = ?", whereArgs);
					accounts.remove(oldAccount.getAccountKey());
					clearCrashlyticsUsername(oldAccount);
					messageBus.post(new UserEvent(Message.ACCOUNT_REMOVED, User.this, null));
				}
			}
		});
	}

	private void forEachSectionInService(String service, Callback<Section> callback) {
		for (Section section : sections) {
			// Only private sections whose content service equals the argument are visited, main
			// ones first and then pending ones.
			if (section.isPrivate() && service.equals(section.getContentService2())) {
				callback.onResult(section);
			}
		}
		for (Section section : pendingSections) {
			if (section.isPrivate() && service.equals(section.getContentService2())) {
				callback.onResult(section);
			}
		}
	}

	public void removeSectionsForService(String service) {
		//loop through sections and remove the ones for this service.
		//allow pending sections to silently disappear
		final List<Section> pendingToRemove = new ArrayList<>();
		final List<Section> remoteToRemove = new ArrayList<>();
		forEachSectionInService(service, new Callback<Section>() {
			@Override
			public void onResult(Section section) {
				if (pendingSections.contains(section)) {
					pendingToRemove.add(section);
				} else {
					remoteToRemove.add(section);
				}
			}
		});

		for (Section section : pendingToRemove) {
			pendingSections.remove(section);
		}

		// Main sections go through removeSection, which deletes their rows, logs usage, reorders
		// and queues a sync. Pending ones are just dropped.
		for (Section section : remoteToRemove) {
			removeSection(section);
		}
	}

	/** Compare remote revision and, if different, kick off server sync. */
	public void checkRevision(int serverRevision) {
		// With no local state, any server revision triggers a sync.
		if (userState == null || serverRevision != userState.getRevision()) {
			log.info("revision mismatch: syncing");
			requestSync();
		}
	}

	/** Implement to apply updates to userState and sections before sync. */
	public interface StateUpdate {
		/**
		 * Runs under lock inside syncState. Returning false means nothing changed, and syncState
		 * then queues nothing.
		 */
		boolean apply();
	}

	public boolean syncState(StateUpdate update) {
		synchronized (lock) {
			boolean changed = true;
			if (update != null) {
				// The update is applied before any of the skip checks below. Its list changes
				// therefore take effect even when no sync is queued.
				changed = update.apply();
			}

            // skip sync if updating sections due to sync
            // skip sync if logged in anonymously and in hidden briefing mode
			if ((!suppressSync
					&& ((FlipboardManager.getInstance().getInBriefing() && isFlipboardAccountAbsent())
                    || !hasUid()))
					|| updatingSections
					|| !changed) {
				return changed;
			}

			//disallow sync if the sections aren't loaded correctly
			if (sections.size() <= 1) {
				// For example, a list holding only cover stories has size 1, so nothing is queued
				// and false is returned even after the update changed something.
				log.warn("not sync'ng after state change: there's only %d sections on client!", sections.size());
				return false;
			}

			// createUserState copies the current userState under this uid. The section references
			// are then rebuilt from the list.
			pendingState = createUserState();
			syncNeeded = System.currentTimeMillis();

			for (Section s : sections) {
				// The cover stories section is never sent in the server's section list.
				if (s == coverStoriesSection) {
					continue;
				}
				pendingState.addSection(s.getTocSectionRef());
			}

			// Without a network, pendingState stays set with no timer. A later scheduleSync or
			// flushPendingState sends it.
			if (FlipboardManager.getInstance().getNetworkManager().isNetworkAvailable()) {
				scheduleSyncDelayed(5000);
			}
		}
		//save sync state
		flipboardManager.useTable("userstate", true, new DatabaseHandler() {
			@Override
			public void createTable() {
				//noinspection ConstantConditions
				final ContentValues values = new ContentValues();
				values.put("syncNeeded", syncNeeded / 1000);
				updateRows(values, "uid = ?", new String[]{uid});
			}
		});
		return true;
	}

	public void scheduleSync() {
		// Sends a pending snapshot after 100 ms instead of the usual 5 s delay.
		if (pendingState != null) {
			scheduleSyncDelayed(100);
		}
	}

	private void scheduleSyncDelayed(long ms) {
		synchronized (lock) {
			// Each call cancels the previous task, so a burst of edits causes a single put. For
			// example, three edits 1 s apart send once, 5 s after the last.
			if (syncTimer != null) {
				syncTimer.cancel();
			}

			if (pendingState == null) {
				return;
			}

			syncTimer = new TimerTask() {
				@Override
				public void run() {
					// Without a network the task returns and leaves pendingState set. It does not
					// fire again, so a later syncState or scheduleSync must schedule a new one.
					if (!FlipboardManager.getInstance().getNetworkManager().isNetworkAvailable()) {
						return;
					}

					synchronized (lock) {
						// A task that was replaced while already running sees that it no longer
						// matches syncTimer and sends nothing.
						if (this != syncTimer) {
							return;
						}

						// The snapshot is taken and cleared under lock. Edits made after this
						// point build a fresh snapshot instead of changing the one being sent.
						syncTimer = null;
						UserState state = pendingState;
						pendingState = null;
						syncNeeded = 0;
						putUserState(state);
					}
				}
			};
			flipboardManager.getSharedTimer().schedule(syncTimer, ms);
		}
	}

	private void putUserState(final UserState newState) {
		// Fire and forget: the empty subscriber discards the result, and status is reported only
		// through notifySyncStatus.
		putUserStateRequest(newState).subscribe(new EmptySubscriber<UserState>());
	}

	public rx.Observable<UserState> putUserStateRequest(final UserState newState) {
		synchronized (lock) {
			// Cancels a scheduled task so it does not send the same state again. The field itself
			// is left set.
			if (syncTimer != null) {
				syncTimer.cancel();
			}
		}

        // The request runs only once subscribed. No scheduler is set here, so it runs on the
        // subscriber's thread.
        return FlipboardManager.getInstance().getFlapClient().putUserState2(newState)
                .doOnNext(new Action1<UserState>() {
                    @Override
                    public void call(UserState userState) {
                        // A user without uid takes the id the server returns, through setUid,
                        // before the state is accepted.
                        if (userState.userid > 0 && !hasUid()) {
                            setUid(String.valueOf(userState.userid));
                        }
                        if (userState.success) {
                            // Adopts the state that was sent, with the server's new revision. For
                            // example, revision 4 that was sent and answered with 5 is saved as 5.
                            User.this.userState = newState;
                            log.info("put state succeeded: revision %s => %s", User.this.userState.state.revision, userState.revision);
                            User.this.userState.state.revision = userState.revision;
                            saveUserState();
                            notifySyncStatus(Message.SYNC_SUCCEEDED);
                            // the revision number incremented on the server, so we should fix up our position values.
                            int i = sections.size();
                            while (--i >= 0) {
                                Section s = sections.get(i);
                                if (s.getPosition() != i) {
                                    s.setPosition(i);
                                }
                            }
                        } else {
                            log.info("put state failed: %s", userState);
                            // On rejection the full user info is fetched again, and the sync
                            // status follows that fetch's result.
                            fetchUserInfo(new Flap.Callback() {
                                @Override
                                public void onSuccess(Object result) {
                                    notifySyncStatus(Message.SYNC_SUCCEEDED);
                                }

                                @Override
                                public void onError(String reason) {
                                    notifySyncStatus(Message.SYNC_FAILED);
                                }
                            });
                        }
                    }
                })
				.doOnError(new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						log.info("PutState failure: %s", throwable);
						notifySyncStatus(Message.SYNC_FAILED);
					}
				});
	}

	/** Sync state from the server. */
	public void requestSync() {
		syncFromServer(null);
	}

	/** Synchronizes client state with server. Pass observer/listener to get notified of failure/success. */
	public void syncFromServer(Observer<User, Message, Object> listener) {
		// The listener is added before the early returns. Even a refused sync therefore notifies
		// it of SYNC_FAILED and then removes it.
		if (listener != null) {
			addSyncListener(listener);
		}

		if (pendingState != null) {
			// Unsent local edits take priority: a down sync is refused rather than overwriting
			// them.
			notifySyncStatus(Message.SYNC_FAILED);
			return;
		}

		if (!hasUid()) {
			notifySyncStatus(Message.SYNC_FAILED);
			return;
		}

		// A second request returns without notifying. A listener added just above still hears the
		// result of the sync already running.
		if (syncStatus == Message.SYNC_STARTED) {
			Log.MAIN.debug("Not doing a down sync: one is already running");
			return;
		}

		notifySyncStatus(Message.SYNC_STARTED);

        // Sends revision -1 when no state is held yet.
        FlipboardManager.getInstance().getFlapClient().getClient().getUserState(userState == null ? -1 : userState.getRevision())
                .subscribeOn(Schedulers.io())
                .doOnNext(new Action1<UserState>() {
                    @Override
                    public void call(UserState serverState) {
                        if (!serverState.success) {
                            // Throwing sends the failure to doOnError, which reports SYNC_FAILED.
                            throw new RuntimeException(serverState.errormessage);
                        }
                        if (serverState.empty()) {
                            if (User.this.userState != null) {
                                syncState(null);
                            }
                        } else {
                            // For example, a server revision of 7 against a local 9 pushes the
                            // local state. A server revision of 9 reaches applyServerState, which
                            // returns at its equal-revision check.
                            if (serverState.getRevision() < getRevision()) {
                                // the local revision is newer than the server's, so push local state
                                syncState(null);
                            } else {
                                applyServerState(serverState);
                            }
                        }
                        notifySyncStatus(Message.SYNC_SUCCEEDED);
                    }
                })
				.doOnError(new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						log.info("GetState failure: %s", throwable);
						notifySyncStatus(Message.SYNC_FAILED);
					}
				})
				.subscribe(new EmptySubscriber<UserState>());
	}

	public void flushPendingState() {
	    flipboardManager.runOnIo(new Runnable() {
            @Override
            public void run() {
                // Runs on the io thread and sends the pending snapshot at once, without waiting
                // for the timer.
                if (pendingState != null) {
                    User.this.putUserState(pendingState);
                } else if (!uid.equals(flipboardManager.getUser().uid)) {
                    // this is no longer the current user, so save it
                    User.this.saveUserState();
                }
            }
        });
	}

	/**
	 * Checks if we should refresh the cover stories and records the refresh time if so.
	 */
	public boolean refreshCoverStories(long interval) {
		// check if we've refreshed the cover stories too recently
		long now = System.currentTimeMillis();
		// interval is in ms. For example, an interval of 600,000 with the last refresh 200,000 ms
		// ago logs 200 s and returns false.
		if (now - lastRefresh < interval) {
			log.info("not performing refresh cover stories: only %,d sec since last", (now - lastRefresh) / 1000);
			return false;
		}

		// check if the network's not connected, or if we're metered
		if (!FlipboardManager.getInstance().getNetworkManager().isNetworkAvailable()) {
			log.info("network not connected");
			return false;
		}

		// On a metered network this returns false without recording the time, so the next
		// unmetered call can refresh.
		if (FlipboardManager.getInstance().getNetworkManager().getMetered()) {
			return false;
		}

		updateLastRefresh();
		return true;
	}

	public void updateLastRefresh() {
		lastRefresh = System.currentTimeMillis();
		flipboardManager.useTable("userstate", true, new DatabaseHandler() {
			@Override
			public void createTable() {
				final ContentValues values = new ContentValues();
				// Stored in seconds, matching what loadUserState multiplies by 1000.
				values.put("lastRefresh", lastRefresh / 1000);
				updateRows(values, "uid = ?", new String[]{uid});
			}
		});
	}

	public boolean shouldRefresh(long currentBackgroundTime) {
		if (hasUserState() && !FlipboardManager.getInstance().getNetworkManager().getMetered()) {
			// The argument is a ms timestamp. Refreshes are at least 2 minutes apart, need a
			// loaded state and are skipped on a metered network.
			return currentBackgroundTime - lastFetchTime >= 120000L;
		}

		return false;
	}

	public void fetchUserInfo(final Flap.Callback callback) {
		// Refused while a local snapshot waits to be sent, with a null reason passed to the
		// callback.
		if (pendingState != null) {
			if (callback != null) {
				callback.onError(null);
			}
			return;
		}

		lastFetchTime = System.currentTimeMillis();
        FlipboardManager.getInstance().getFlapClient().getClient().userInfo(getRevision())
                .subscribeOn(Schedulers.io())
                .subscribe(new EmptySubscriber<UserInfo>() {
					@Override
					public void onError(Throwable e) {
						Log.MAIN.debug("failure: %s", e.getMessage());
						if (callback != null) {
							callback.onError(null);
						}
					}

					@Override
					public void onNext(UserInfo response) {
						UserInfo userInfo = response.get();

						// An empty response leaves all local data unchanged but still reports
						// success to the callback.
						if (!userInfo.empty()) {
							privateProfile = userInfo.privateProfile;

							// Services, magazines and sections are all replaced from the same
							// response, in this order, before the statistics.
							updateServices(userInfo.myServices, userInfo.myReadLaterServices);
							setMagazines(userInfo.magazines);

							applyServerState(new UserState(userInfo));

							if (userInfo.userState != null) {
								// Statistics are saved only when they differ, which avoids a
								// database write on each foreground refresh.
								if (!userInfo.userState.equals(userState.statistics)) {
									userState.statistics = userInfo.userState;
									saveUserState();
								}
							}
						}
						if (callback != null) {
							callback.onSuccess(null);
						}
					}
				});
	}

	/** Load UserState from db. */
	private void loadUserState() {
		if (!hasUid()) {
			return;
		}

		flipboardManager.useTable("userstate", true, new DatabaseHandler() {
			@Override
			public void createTable() {
				query("SELECT * FROM userstate where uid = ?", uid);
				if (cursor.moveToNext()) {
					log.info("cursor count: %d", cursor.getCount());

					byte[] state = getBlob("state");
					if (state != null) {
						// The state column holds the JSON form written by saveUserState.
						userState = Json.fromBytes(state, UserState.class);
					}

					syncNeeded = getInt("syncNeeded");
					syncNeeded *= 1000;
					// A non-zero stored time means a sync was still pending when the data was last
					// written, so one is requested again.
					if (syncNeeded > 0) {
						syncState(null); // schedule retry
					}

					lastRefresh = getInt("lastRefresh");
					lastRefresh *= 1000;
					log.info("last refresh: %s", new Date(lastRefresh));
				}
			}
		});
		if (userState != null) {
			log.info("Revision %d", userState.getRevision());
			// Push settings are initialised only when a stored state exists.
			flipboardManager.initPushNotificationSettings(this);
		} else {
			log.info("No existing user state for: %s", uid);
		}
	}

	public void addSyncListener(Observer<User, Message, Object> listener) {
		synchronized (listeners) {
			listeners.add(listener);
			// Registered both here and as an observer, so that notifySyncStatus can remove it
			// after one completed sync.
			addObserver(listener);
		}
	}

	void notifySyncStatus(Message status) {
		syncStatus = status;
		// Observers are notified before listeners are removed, so one-shot listeners still hear
		// the final status. SYNC_STARTED keeps them registered.
		notifyObservers(status, null);
		if (status == Message.SYNC_FAILED || status == Message.SYNC_SUCCEEDED) {
			synchronized (listeners) {
				// remove all listeners when this sync completes
				for (Observer<User, Message, Object> listener : listeners) {
					removeObserver(listener);
				}
				listeners.clear();
			}
		}
	}

	private void createUserStateRow() {
		if (!hasUid()) {
			return;
		}

		flipboardManager.useTable("userstate", true, new DatabaseHandler() {
			@Override
			public void createTable() {
				query("select uid from userstate where uid = ?", uid);
				// Inserts only when the row is missing, so the constructor and setUid can both
				// call this safely.
				if (!cursor.moveToNext()) {
					//create a user state row
					ContentValues values = new ContentValues();
					values.put("uid", uid);
					insertRow(values);
					log.info("created userstate for uid=%s", uid);
				}
			}
		});
	}

	void saveUserState() {
		if (!hasUid()) {
			return;
		}

		flipboardManager.useTable("userstate", true, new DatabaseHandler() {
			@Override
			public void createTable() {
				//noinspection ConstantConditions
				final ContentValues values = new ContentValues();
				values.put("state", Json.toJsonBytes(userState));
				values.put("syncNeeded", syncNeeded / 1000);
				// Falls back to an insert when no row was updated. Without a uid nothing is
				// written.
				if (updateRows(values, "uid = ?", new String[]{uid})) {
                    log.debug("updated user state in db");
                } else {
					//insert if no existing row.
					values.put("uid", uid);
					insertRow(values);
                    log.debug("inserted user state in db");
				}
			}
		});
	}

	public int getRevision() {
		// -1 stands for "no state". checkRevision and syncFromServer both compare against it.
		return userState == null ? -1 : userState.getRevision();
	}

	/** Marks the sections of the given account, or of all non-flipboard accounts when null, as empty so they get reloaded. */
	void markSectionsForAccount(Account account) {
		for (Section section : sections) {
			if (account == null) {
				if (!"flipboard".equals(section.getContentService2())
						&& hasAccountForService(section.getContentService2())) {
					section.setEmptyState(true);
				}
			} else if (section.isPrivate() && section.getContentService2().equals(account.getService())) {
				section.setEmptyState(true);
			}
		}
	}

	/**
	 * Applies user state from server. Reconciles local sections and adds new ones from server if not in local.
	 *
	 * @param serverState Contains user state from server.
	 */
	void applyServerState(UserState serverState) {
		// A response without state is reported and ignored; nothing local changes.
		if (serverState.state == null) {
            CrashReporter.reportException(new IllegalStateException("State is null when trying to save it"), null);
			return;
		}

		int oldRevision = getRevision();

		// sync not required, so return without writing to db.
		if (serverState.getRevision() == oldRevision) {
			log.info("sync not required: revision %d", oldRevision);
			markSectionsForAccount(null);
			return;
		}

		// unmodified state with an older revision: only take over the revision
		if (serverState.state.unmodified && serverState.getRevision() < oldRevision) {
			log.info("sync weirdness: got back unmodified, with different revision: old %d, new %d", oldRevision, serverState.getRevision());
            CrashReporter.reportException(new IllegalStateException("State is unmodified, but the revision is different"), null);
            // Only the revision is taken over, in memory; sections and stored state stay as they
            // are.
            userState.state.revision = serverState.state.revision;
			return;
		}

		// A state without sections is reported and rejected, which keeps an empty server list from
		// wiping every local section.
		if (serverState.state.data == null || serverState.state.data.tocSections == null || serverState.state.data.tocSections.isEmpty()) {
			CrashReporter.reportException(new IllegalStateException("State from the server is not acceptable"),
					Json.toJson(serverState));
			return;
		}

		// The new state is accepted and saved before sections are reconciled. syncNeeded is reset
		// because the server now holds the current state.
		userState = serverState;
		syncNeeded = 0;
		saveUserState();

		int i;

		// build a table of the tocSections we need
		Set<String> pending = new HashSet<>();

		for (TocSection ti : serverState.state.data.tocSections) {
			pending.add(ti.getRemoteid());
		}

		log.info("sync: server sections: %s", pending);
		if (pending.size() == 0) {
			log.warn("refusing to nuke all my sections on a user sync: %s", serverState);
			return;
		}

		// Reset in the finally block, so an exception while reconciling cannot leave syncState
		// skipping forever.
		updatingSections = true;

		boolean sectionsChanged = false;
		boolean positionChanged = false;
		FlipboardManager flipboardManager = FlipboardManager.getInstance();

		try {
			// remove sections that server doesn't know about.
			i = sections.size();
			// Runs backwards so that removals do not shift the indices still to be visited.
			// Library sections are always kept.
			while (--i >= 0) {
				Section section = sections.get(i);
				if (!section.isLibrarySection() && !(pending.contains(section.getRemoteId())) && !(pending.contains(section.getRemoteId()))) {
					removeSectionInternal(section, false, false, null);
				} else {
					log.info("keep section %s", section);
				}
			}

			// the first section is cover stories, which we skip
			int changed = 1;
			// Server order sets positions starting at 1. For example, server sections [A, B, C]
			// get positions 1, 2 and 3, behind cover stories at 0.
			for (TocSection ti : serverState.state.data.tocSections) {
				Section section = new Section(ti);
				// inserts into the master user-wide section list
				Section entry = insertSection(section, changed, false, false, false, null, null);

				// set a sticky flag to force sections to be saved to disk if they come from server.
				boolean fromServer = entry == section;
                sectionsChanged = fromServer | sectionsChanged;
				int position = entry.getPosition();

				if (position != changed) {
					// section position has changed but its still returned from server. Hit DB to keep things in sync.
					entry.setPosition(changed);
					saveSection(entry);
					positionChanged = true;
				}
				// New sections start empty so that refreshEmptySections below loads their content.
				if (fromServer) {
					entry.setEmptyState(true);
				}

				changed++;
			}

			// re-sort the sections according to their updated positions
			if (positionChanged) {
				sortSections();
				User.updateBus.post(new UserSessionWithFlag(this));
			} else if (sectionsChanged) {
				User.updateBus.post(new UserSessionWithFlag(this));
			}

			if (sectionsChanged) {
				flipboardManager.refreshEmptySections(sections);
			}

			flipboardManager.initPushNotificationSettings(this);
		} finally {
			// Always cleared, even when reconciling throws.
			updatingSections = false;
		}
	}

	/** Load main and pending sections. */
	void loadSections() {
		final List<Section> trash = new ArrayList<>();
		FlipboardManager flipboardManager = FlipboardManager.getInstance();

		//create sections for all rows in db
		flipboardManager.useTable("sections", true, new DatabaseHandler() {
			@Override
			public void createTable() {
				// Only this uid's rows are read. A row that Section.fromDataHolder cannot build is
				// skipped but stays in the table.
				query("SELECT descriptor,sectionId,title,service,image,tocItem,id,pos,remoteId,private,unreadRemoteId,metaData FROM sections WHERE uid = ?", uid);
				while (cursor.moveToNext()) {
					final Section section = Section.fromDataHolder(this);
					if (section == null) {
						continue;
					}

					if (section.isCoverStories()) {
						// Only the first cover stories row is used. Later ones are skipped in
						// memory, and their rows are left in the table.
						if (coverStoriesSection == null) {
							coverStoriesSection = section;
						} else {
							continue;
						}
					} else if (section.isPrivate() && !hasAccountForService(section.getContentService2())) {
						// Private sections whose service has no account are collected and their
						// rows deleted after the load.
						trash.add(section);
						continue;
					}

					if (section.isLibrarySection()) {
						// Library sections never enter the list, and their rows are deleted as
						// they are read.
						FlipboardManager.getInstance().useTable("sections", true, new DatabaseHandler() {
							@Override
							public void createTable() {
								deleteRow("id = ?", new String[]{String.valueOf(section.getSectionNumber())});
							}
						});
					} else {
						if (!section.isCoverStories()) {
							// insertSection's content refresh skips sections with this flag set.
							section.setUpdating(true);
						}
						User.this.sections.add(section);
					}
					section.addObserver(sectionListener);
				}
			}
		});
		log.debug("Loaded %d sections from database: coverStories = %s", sections.size(), coverStoriesSection);

		if (coverStoriesSection == null) {
			// With no stored cover stories, one is created here. Its database row is added later
			// on the io thread, while the field already holds it.
			coverStoriesSection = new Section("auth/flipboard/coverstories", null, null, "flipboard", "", true);
			FlipboardManager.getInstance().runOnIo(new Runnable() {
				@Override
				public void run() {
					addSection(coverStoriesSection, false, true, null, null);
				}
			});
			coverStoriesSection.setEmptyState(true);
		}
		sortSections();

		// Positions are renumbered 0 to n-1 in memory only; the pos column is not written here.
		if (coverStoriesSection.getPosition() != 0) {
			// move coverStoriesSection to position 0 in the list
			sections.remove(coverStoriesSection);
			sections.add(0, coverStoriesSection);
			int count = 0;
			for (Section section : sections) {
				section.setPosition(count);
				count++;
			}
		}

		// clean up sections of missing services.
		if (trash.size() > 0) {
			flipboardManager.useTable("sections", true, new DatabaseHandler() {
				@Override
				public void createTable() {
					for (Section s : trash) {
						deleteRow("id = ?", new String[]{String.valueOf(s.getSectionNumber())});
					}
				}
			});

			// do a server sync.
			syncState(null);
		}
		// Posted on every load, even an empty one, so that observers always see the loaded list.
		User.updateBus.post(new UserSessionWithFlag(this));
	}

    /**
     * Load a set of default sections from the server.
     */
    public void loadDefaultSections() {
        FlipboardManager.getInstance().getFlapClient().fetchStaticFile2("firstLaunchFeedDirect.json", null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<Response<ResponseBody>>() {
                    @Override
                    public void call(Response<ResponseBody> response) {
                        // Any non-200 status throws, which routes to onError and is reported.
                        if (response.code() != 200) {
                            throw new RuntimeException("Unexpected response from flap: " + response.message());
                        }
                    }
                })
                .map(new Func1<Response<ResponseBody>, Map<String, ArrayList<DefaultSectionInfo>>>() {
                    @Override
                    public Map<String, ArrayList<DefaultSectionInfo>> call(Response<ResponseBody> response) {
                        TypeReference<Map<String, ArrayList<DefaultSectionInfo>>> type = new TypeReference<Map<String, ArrayList<DefaultSectionInfo>>>() {};
						return Json.fromStream(response.body().byteStream(), type);
                    }
                })
                .subscribe(new LoggingSubscriber<Map<String, ArrayList<DefaultSectionInfo>>>() {
                    @Override
                    public void onNext(Map<String, ArrayList<DefaultSectionInfo>> response) {
                        // Looks up the full locale, then its language, then "en". For example,
                        // "fr_CA" that is missing with "fr" present uses the "fr" list.
                        String locale = Locale.getDefault().toString();
                        String language = Locale.getDefault().getLanguage();
                        if (!response.containsKey(locale)) {
                            if (response.containsKey(language)) {
                                locale = language;
                            } else {
                                locale = "en";
                            }
                        }

                        ArrayList<DefaultSectionInfo> defaultSections = response.get(locale);
                        for (int i = 0; i < defaultSections.size(); i++) {
                            DefaultSectionInfo dsi = defaultSections.get(i);
                            Section newSection = new Section(dsi.remoteid, null, dsi.title, "flipboard", dsi.imageURL, false);
                            // Every section reorders as it is added, but only the last one passes
                            // sync as true, so the refresh and update post happen once.
                            boolean isLastSection = i == defaultSections.size() - 1;
                            addSection(newSection, true, isLastSection, "default_toc", null);
                        }
                    }

					@Override
					public void onError(Throwable e) {
                        CrashReporter.reportException(e, null);
					}
				});
    }


	/** Removes sections whose remote id appears more than once. */
	public void removeDuplicateSections() {
		Set<String> sectionKeys = new HashSet<>();
		
		for (Section s : sections) {
			// Set.add returns false on the second occurrence of a remote id, so the later section
			// is passed to removeSection. Iterating a copy-on-write list allows removal during the
			// loop.
			if (!sectionKeys.add(s.getRemoteId())) {
				removeSection(s);
			}
		}
	}

	/** Sort main sections by position. */
	void sortSections() {
		// Zero or one section is already sorted, and the list object is kept.
		if (sections.size() <= 1) {
			return;
		}

		Section[] positions = new Section[sections.size()];
		sections.toArray(positions);
		// Arrays.sort on objects is stable, so sections with equal positions keep their current
		// relative order.
		Arrays.sort(positions, new Comparator<Section>() {
			@Override
			public int compare(Section s1, Section s2) {
				return s1.getPosition() - s2.getPosition();
			}
		});

		// A new list replaces the field instead of being sorted in place.
		sections = new CopyOnWriteArrayList<>(positions);
	}

	public Section getCoverStoriesSection() {
		return coverStoriesSection;
	}

	/**
	 * Set by loadSections from the first cover stories row, or created there.
	 * removeSectionInternal never removes it, and syncState leaves it out of the server list.
	 */
	Section coverStoriesSection;

	public void addPendingSection(Section section) {
		// There is no duplicate check; callers test with findSection first.
		pendingSections.add(section);
	}

	/**
	 * Removes the given section and inserts this new one in its place.
	 *
	 * @param newSection  The section to insert.
	 * @return The inserted section, which is usually the same section argument passed in. Unless
	 *         You try to insert a section that already exists, in which case the existing section will be returned.
	 */
	public Section replaceSection(Section newSection, String navFrom) {
		int index = 0;
		Section oldSection = null;
		for (Section section : sections) {
			if (section.isSameRemoteId(newSection)) {
				oldSection = section;
				break;
			}
			index++;
		}
		if (oldSection != null) {
			// The old section is removed without reordering, so the indices of the others are
			// unchanged.
			removeSectionInternal(oldSection, false, true, navFrom);
		}
		// When no section matches, index ends equal to the list size, and -1 is passed on to
		// insertSection's position rules.
		int position = index == sections.size() ? -1 : index;
		return insertSection(newSection, position, true, true, true, navFrom, null);
	}

	/**
	 * Add a section and have it be the last item in the list.
	 *
	 * @param newSection A new section to add.
	 * @param follow     Whether or not to log the subscription.
	 * @return The inserted section, which is usually the same section argument passed in. Unless
	 * you try to insert a section that already exists, in which case the existing section will be returned.
	 */
	public Section addSection(Section newSection) {
		return addSection(newSection, true, true, null, null);
	}

	public Section addSection(Section newSection, boolean follow, boolean sync, String navfrom, String referringSectionIdentifier) {
		// Passes position -1, so where the section lands is decided by insertSection's rules for
		// non-positive positions.
		return insertSection(newSection, -1, true, follow, sync, navfrom, referringSectionIdentifier);
	}

	/**
	 * @param position Indicates the position to place the new section.
	 */
	public Section addSectionAtIndex(Section newSection, int position, boolean follow, boolean log, String navfrom, String referringSectionIdentifier) {
		return insertSection(newSection, position, true, follow, log, navfrom, referringSectionIdentifier);
	}

	/**
	 * Adds a new section asynchronously and also follows that section's author if it's a profile section.
	 *
	 * @param newSection   The section to add.
	 * @param follow       True to log the subscription.
	 * @param sync         True to sync.
	 * @param referringAdvertisement The ad from which this section originally came. Can be null.
	 */
	public void addSectionAsync(final Section newSection, final boolean follow, final boolean sync, final String navfrom, final String referringSectionIdentifier, final Ad referringAdvertisement) {
		// Runs on the io thread. The section returned by followAuthorAndAddSection is discarded.
		rx.Observable.just(newSection).subscribeOn(Schedulers.io()).doOnNext(new Action1<Section>() {
			@Override
			public void call(Section section) {
				followAuthorAndAddSection(section, follow, sync, navfrom, referringSectionIdentifier, referringAdvertisement);
			}
		}).subscribe();
	}

	public Section followAuthorAndAddSection(final Section newSection, boolean follow, boolean sync, final String navfrom, final String referringSectionIdentifier, final Ad referringAdvertisement) {
		if (newSection != null && newSection.isFlipboardProfile()) {
			// Remembers the previous follow flag so that a failed request can restore it.
			final boolean wasFollowing = newSection.getTocSection().isFollowingAuthor();
			if (newSection.getTocSection().getUserid() != null) {
				List<String> ids = Collections.singletonList(newSection.getTocSection().getUserid());

				FlipboardManager.getInstance().getFlapClient().getClient().follow(ids, newSection.getServiceName(), null)
                        .subscribeOn(Schedulers.io())
                        .doOnNext(new Action1<FlapObjectResult>() {
                            @Override
                            public void call(FlapObjectResult result) {
                                if (!result.success) {
                                    throw new RuntimeException("Server says unsuccessful");
                                }
                            }
                        })
						.subscribe(new EmptySubscriber<FlapObjectResult>() {
							@Override
							public void onError(Throwable e) {
								// Rolls back the optimistic follow flag and announces the change
								// again.
								newSection.getTocSection().setFollowingAuthor(wasFollowing);
								messageBus.post(new UserEvent(Message.FOLLOWING_CHANGED, User.this, newSection));
								notifyObservers(Message.FOLLOWING_CHANGED, newSection);
							}

							@Override
							public void onCompleted() {
								// The usage event and ad metric are logged only after the server
								// confirms the follow.
								UsageEvent.create(UsageEvent.EventAction.follow, UsageEvent.EventCategory.social)
								  .set(UsageEvent.CommonEventData.section_id, newSection.getRemoteId())
								  .set(UsageEvent.CommonEventData.partner_id, newSection.getPartnerId2())
								  .set(UsageEvent.CommonEventData.type, newSection.getFeedType())
								  .set(UsageEvent.CommonEventData.nav_from, navfrom)
								  .submit();
								FLAdManager.logAdMetric(referringSectionIdentifier, referringAdvertisement, true, false);
							}
						});
			}
			// The flag is set before the response arrives, even when there is no user id and no
			// request is made.
			newSection.getTocSection().setFollowingAuthor(true);
			messageBus.post(new UserEvent(Message.FOLLOWING_CHANGED, this, newSection));
			notifyObservers(Message.FOLLOWING_CHANGED, newSection);
		}
		// The section is added whether or not it is a profile section.
		return addSection(newSection, follow, sync, navfrom, referringSectionIdentifier);
	}

	/**
	 * Main entry point to add new sections.
	 *
	 * @param position   When > 0 insert at this position, when -2 append to the end, otherwise insert at position 1.
	 * @param follow     True to reorder the sections after inserting.
	 * @param logUsage   True to log the subscription.
	 * @param navfrom    Origin of the add section action to be logged.
	 * @param referringSectionIdentifier Feed that is adding a section
	 * @return The section that was passed in, unless a section with this section's key already exists, in which case that one is returned
	 */
	private Section insertSection(final Section newSection, final int position, final boolean follow, final boolean logUsage, final boolean sync, final String navfrom, final String referringSectionIdentifier) {
		log.debug("requesting addSection for section %s, for index %d", newSection.getDisplayTitle(), position);
		// verify that the section doesn't already exist.
		for (Section existingSection : sections) {
			if (existingSection.isSameRemoteId(newSection)) {
				return existingSection;
			}
		}
		syncState(new StateUpdate() {
			@Override
			public boolean apply() {
				// Cover stories always go to 0. For other sections, -2 appends at the end and any
				// other value of 0 or below means 1. For example, -1 in a list [cover, A] inserts
				// before A.
				int real = position;
				if (newSection == coverStoriesSection) {
					real = 0;
				} else {
					if (real <= 0) {
						if (position == -2) {
							real = sections.size();
						} else {
							real = 1;
						}
					}
					newSection.setUpdating(true);
				}

				sections.add(real, newSection);
				newSection.setPosition(real);
				return true;
			}
		});

		//persist in db
		flipboardManager.useTable("sections", true, new DatabaseHandler() {
			@Override
			public void createTable() {
				//noinspection ConstantConditions
				final ContentValues values = new ContentValues();
				values.put("uid", uid);
				values.put("pos", newSection.getPosition());
				values.put("descriptor", Json.toJsonBytes(newSection.getTocSection()));
				// The row id becomes the section number, which later updates and deletes use.
				// Usage is logged only when the insert succeeded.
				newSection.setSectionNumber(insertRow(values));
				if (newSection.getSectionNumber() >= 0) {
					if (logUsage) {
						UsageEvent event = UsageEvent.create(UsageEvent.EventAction.subscribe, UsageEvent.EventCategory.section);
						event.set(UsageEvent.CommonEventData.section_id, newSection.getRemoteId());
						event.set(UsageEvent.CommonEventData.nav_from, navfrom);
						event.set(UsageEvent.CommonEventData.type, UsageEvents.sectionTypeName(newSection));
						if (newSection.getCount() > 0) {
							event.set(UsageEvent.CommonEventData.ad_id, newSection.getCount());
						}
						event.set(UsageEvent.CommonEventData.ad_type, newSection.getOutput());
						event.set(UsageEvent.CommonEventData.referring_section_id, newSection.getOutputKey());
						event.submit(true);
						FLAdManager.logAdMetric(referringSectionIdentifier, null, false, false);
					}
                    log.info("just inserted section %s gets ID: %d: %s", newSection.getRemoteId(), newSection.getSectionNumber(), newSection.getMeta2());
				}
			}
		});

		// Items are cached only after the row and section number exist.
		SectionDataCache.saveItems(newSection, true);

		newSection.addObserver(sectionListener);
		messageBus.post(new UserEvent(Message.SECTION_ADDED, this, newSection));
		notifyObservers(Message.SECTION_ADDED, newSection);
		// When follow is true, reorderSections renumbers every section and decides whether to
		// post. Otherwise only sync triggers a post.
		if (follow) {
			reorderSections(this.sections, sync);
		} else if (sync) {
			// make observer hear about inserted section etc.
			User.updateBus.post(new UserSessionWithFlag(this));
		}
		if (sync && !newSection.isUpdating() && !newSection.isCoverStories() && isValidUid()) {
			FlipboardManager.getInstance().refreshEmptySections(Collections.singletonList(newSection));
		}
		return newSection;
	}

	/**
	 * Adds first run sections to the user.
	 *
	 * @param config The ConfigFirstLaunch containing all the pre-selected and plain first run sections.
	 * @param startAt Number of pre-selected sections to skip.
	 */
	public void addFirstRunSections(ConfigFirstLaunch config, int startAt, String info) {
		List<FirstRunSection> standardSections;
		// Tablets, or configs without topic picker defaults, use DefaultSections.
		if (FlipboardManager.getInstance().isTablet() || config.TopicPickerDefaultSections == null) {
			standardSections = config.DefaultSections;
		} else {
			standardSections = config.TopicPickerDefaultSections;
		}

		for (FirstRunSection configSection : config.SectionsToChooseFrom) {
			if (configSection.preselected) {
				// startAt skips that many preselected entries. For example, startAt 2 with three
				// preselected adds only the third.
				if (startAt > 0) {
					startAt--;
					continue;
				}
				Section section = new Section(configSection, configSection.title);
				addSection(section, true, true, info, null);
				section.setEmptyState(true);
			}
		}

		for (FirstRunSection configSection : standardSections) {
			// Standard sections already present, including pending or favourite ones that
			// findSection sees, are not added again.
			if (findSection(configSection.remoteid) == null) {
				Section section = new Section(configSection, configSection.title);
				addSection(section, true, true, info, null);
				section.setEmptyState(true);
			}
		}
	}

	/** Delete all current sections. */
	public void removeAllSections() {
		SectionDataCache.clearAll();
		syncState(new StateUpdate() {
			@Override
			public boolean apply() {
				// Runs backwards. Each removeSection re-enters syncState on this thread, which the
				// reentrant lock allows. Cover stories is never removed, so it stays.
				int count = sections.size();
				while (--count >= 0) {
					removeSection(sections.get(count));
				}
				return true;
			}
		});
	}

	//saves section to db
	public void saveSection(final Section section) {
		final long time = System.currentTimeMillis();

		// Section metadata is cached before the row is written.
		SectionDataCache.saveMeta(section);

		flipboardManager.useTable("sections", new DatabaseHandler() {
			@Override
			public void createTable() {
				//noinspection ConstantConditions
				final ContentValues values = new ContentValues();
				values.put("descriptor", Json.toJsonBytes(section.getTocSection()));
				values.put("pos", section.getPosition());
				// The modified flag is cleared before the write, so a failed update still leaves
				// the section marked clean.
				section.getMeta2().setModified(false);

				// The old per-field columns are blanked; the section now lives in descriptor and
				// pos.
				values.put("items", (byte[]) null);
				values.put("sectionId", (byte[]) null);
				values.put("title", (byte[]) null);
				values.put("service", (byte[]) null);
				values.put("image", (byte[]) null);
				values.put("remoteId", (byte[]) null);
				values.put("unreadRemoteId", (byte[]) null);
				values.put("private", (byte[]) null);
				values.put("unreadRemoteId", (byte[]) null);
				values.put("tocItem", (byte[]) null);
				values.put("metaData", (byte[]) null);

				// Updates by section number only; a section without a row is not inserted.
				if (updateRows(values, "id = ?", new String[]{String.valueOf(section.getSectionNumber())})) {
					log.info("Saved section %s, %s items: %,d ms", section.getDisplayTitle(), section.getItems().size(), System.currentTimeMillis() - time);
				}
			}
		});
	}

	public void clearOldItemStorage() {
		flipboardManager.useTable("sections", new DatabaseHandler() {
			@Override
			public void createTable() {
				ContentValues values = new ContentValues();
				// Blanks the items column of every row, for all users. An empty table also updates
				// no rows and triggers the warning.
				values.put("items", (byte[]) null);
				if (database.update(tableName, values, null, null) < 1) {
					Log.MAIN.warn("Unable to clear old item storage");
				}
			}
		});
	}

	/**
	 * Moves the section from one position to another in the sections list.
	 * The cover stories section is at index 0 and cannot be moved. An attempt to do
	 * so will result in no action performed.
	 *
	 * @param nowIndex  Current index of the section to move.
	 * @param nextIndex The index the section should be moved to.
	 * @param skipCover True if the indexes do not count the cover stories section.
	 * @return True if the move was scheduled, false if one of the indexes is the cover stories section.
	 */
	public boolean moveSection(int nowIndex, int nextIndex, boolean skipCover) {
		if (skipCover) {
			// Non-negative indices shift by one to skip cover stories. For example, (0, 2) becomes
			// (1, 3).
			nowIndex = nowIndex >= 0 ? nowIndex + 1 : nowIndex;
			nextIndex = nextIndex >= 0 ? nextIndex + 1 : nextIndex;
		}
		if (nowIndex == 0 || nextIndex == 0) {
			return false;
		}
		final int fnowIndex = nowIndex;
		final int fnextIndex = nextIndex;
		// The move runs later on the io thread. true means only that it was scheduled;
		// out-of-range indices are rejected there without feedback.
		FlipboardManager.getInstance().runOnIo(new Runnable() {
			@Override
			public void run() {
				syncState(new StateUpdate() {
					@Override
					public boolean apply() {
						if (fnowIndex >= sections.size() || fnextIndex > sections.size()) {
							return false; //can't move out of range
						}
						Section section = sections.remove(fnowIndex);
						sections.add(fnextIndex, section);
						reorderSections(sections, true);
						return true;
					}
				});
			}
		});
		return true;
	}

	public void reorderSections(List<Section> newOrder, boolean notify) {
		if (newOrder.size() == 0) {
			return;
		}

		final List<Section> dbUpdates = new ArrayList<>();

		// set positions
		final List<Section> finalNewOrder = newOrder;
		syncState(new StateUpdate() {
			@Override
			public boolean apply() {
				// Numbering starts at 0 only when the list begins with cover stories. For example,
				// [cover at 0, A at 1, C at 3] changes only C, to 2.
				int position = finalNewOrder.get(0).isCoverStories() ? 0 : 1;

				for (Section section : finalNewOrder) {
					if (section.getPosition() != position) {
						section.setPosition(position);
						dbUpdates.add(section);
					}
					position++;
				}
				// Unchanged positions return false, so no sort happens and no sync is queued.
				if (dbUpdates.size() > 0) {
					sortSections();
					return true;
				}
				return false;
			}
		});

		// notify observers that the order has changed. the sections position values have
		// changed as well as their order in our sections list.
		if (dbUpdates.size() > 0) {
			User.updateBus.post(new UserSessionWithFlag(this));
		} else if (notify) {
			User.updateBus.post(new UserSessionWithFlag(this));
		}

		if (dbUpdates.size() > 0) {
            log.info("Syncing state: %d moved", dbUpdates.size());

			// The position writes are delayed by 1 s and batched into one table access. Sections
			// moved again before then are written with their latest positions.
			flipboardManager.postDelayed(1000, new Runnable() {
				@Override
				public void run() {
					flipboardManager.useTable("sections", true, new DatabaseHandler() {
						@Override
						public void createTable() {
							final String[] whereArgs = new String[1];
							for (Section section : dbUpdates) {
								whereArgs[0] = String.valueOf(section.getSectionNumber());
								ContentValues values = new ContentValues();
								values.put("pos", section.getPosition());

								if (updateRows(values, "id = ?", whereArgs)) {
									log.info("set db section pos: %s: %d ", section.getDisplayTitle(), section.getPosition());
								}
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Attempt to remove section from user state, as well as unfollow a section's content.
	 * This is used to unsubscribe and unfollow a user all at once.
	 */
	public boolean removeSectionAndUnfollow(final Section section, boolean attemptUnfollow, String navfrom, String referringSectionIdentifier, Ad referringAdvertisement) {
		// The section is removed first. For profile sections, the unfollow request is sent whether
		// or not the removal succeeded.
		boolean removed = removeSectionFrom(section, attemptUnfollow, navfrom);
		if (section.isFlipboardProfile()) {
			final boolean wasFollowing = section.isFollowingAuthor();
			final List<String> ids = Collections.singletonList(section.getTocSection().getUserid());
			FlipboardManager.getInstance().getFlapClient().getClient().unfollow(ids, "flipboard", null)
                    .subscribeOn(Schedulers.io())
                    .doOnNext(new Action1<FlapObjectResult>() {
                        @Override
                        public void call(FlapObjectResult result) {
                            if (!result.success) {
                                throw new RuntimeException("Server says unsuccessful");
                            }
                        }
                    })
					.subscribe(new EmptySubscriber<FlapObjectResult>() {
						@Override
						public void onError(Throwable e) {
							// Restores the follow flag if the server rejects or fails the
							// unfollow.
							section.getTocSection().setFollowingAuthor(wasFollowing);
							messageBus.post(new UserEvent(Message.FOLLOWING_CHANGED, User.this, section));
							notifyObservers(Message.FOLLOWING_CHANGED, section);
						}
					});
			section.getTocSection().setFollowingAuthor(false);
			messageBus.post(new UserEvent(Message.FOLLOWING_CHANGED, this, section));
			notifyObservers(Message.FOLLOWING_CHANGED, section);
		}
		// The ad metric is logged only when the section was actually removed.
		if (removed) {
			FLAdManager.logAdMetric(referringSectionIdentifier, referringAdvertisement, true, false);
		}
		return removed;
	}

	public boolean removeSection(final Section section) {
		return removeSectionInternal(section, true, true, null);
	}

	public boolean removeSectionFrom(Section section, boolean reorderNow, String navfrom) {
		return removeSectionInternal(section, true, reorderNow, navfrom);
	}

	public boolean removeRemoteSection(String remoteId) {
		return removeSectionByRemoteId(remoteId, false, null);
	}

	//removes the section locally and syncs up to the server
	public boolean removeSectionByRemoteId(String sectionKey, boolean reorderNow, String navfrom) {
		Section section = findSection(sectionKey);
		// findSection also matches pending sections, the notifications section and favorites.
		// These are not in the main list, so their removal returns false.
		return section != null && removeSectionInternal(section, true, true, navfrom);
	}

	public void replaceMagazine(Magazine newMagazine) {
		int count = magazines.size();
		// Replaces only the first magazine with the same target. MAGAZINES_CHANGED is posted even
		// when none matched. magazines must be non-null.
		for (int index = 0; index < count; index++) {
			if (magazines.get(index).magazineTarget.equals(newMagazine.magazineTarget)) {
				magazines.remove(index);
				magazines.add(index, newMagazine);
				break;
			}
		}
		messageBus.post(new UserEvent(Message.MAGAZINES_CHANGED, this, null));
		notifyObservers(Message.MAGAZINES_CHANGED, null);
	}

	public void saveMagazine(final Magazine magazine, Flap.Callback<Map<String, Object>> callback) {
		// The local list changes before the server call, and nothing here reverts it.
		replaceMagazine(magazine);
		flipboardManager.getFlap().editMagazine(this, magazine, callback);
	}

	public void removeMagazine(String target) {
		Magazine magazine = getMagazineByTarget(target);
		if (magazine != null) {
			magazines.remove(magazine);
			// A magazine removed from the list is also unsubscribed, through its remote id.
			if (removeRemoteSection(magazine.remoteid)) {
				log.debug("Removed magazine from subscriptions because it was removed from 'My magazines'");
			}
		}

		messageBus.post(new UserEvent(Message.MAGAZINES_CHANGED, this, null));
		notifyObservers(Message.MAGAZINES_CHANGED, null);
	}

	public void addMagazine(Magazine magazine) {
		// Ignored until magazines has been loaded or fetched. New magazines go to the front.
		if (magazines != null) {
			magazines.add(0, magazine);
			FavoritesRepository.sectionUpdates.post(new FavoritesRepository.FavoritesUpdate.RemoteAdded(magazine.remoteid));
		}
	}

	public Magazine getMagazineByTarget(String target) {
		if (magazines == null) {
			return null;
		}

		for (Magazine m : magazines) {
			if (m.magazineTarget.equals(target)) {
				return m;
			}
		}
		return null;
	}

	private boolean removeSectionInternal(final Section section, final boolean reorderSections, final boolean logUsage, final String navfrom) {
		// Cover stories can never be removed; false is returned at once.
		if (section == coverStoriesSection) {
			return false;
		}

		// changed is syncState's result: the apply result when syncing is skipped, otherwise
		// whether a sync was queued.
		boolean changed = syncState(new StateUpdate() {
			@Override
			public boolean apply() {
				int index = sections.indexOf(section);
				if (index < 0) {
					log.error("failed to find section for deleting: %s", section.getRemoteId());
					return false;
				}
				sections.remove(index);
				section.setUpdating(false);
				section.removeObserver(sectionListener);
				log.debug("removed section: %s", section);
				if (logUsage) {
					UsageEvent event = UsageEvent.create(UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.section);
					event.set(UsageEvent.CommonEventData.section_id, section.getRemoteId());
					event.set(UsageEvent.CommonEventData.partner_id, section.getPartnerId2());
					event.set(UsageEvent.CommonEventData.nav_from, navfrom);
					event.set(UsageEvent.CommonEventData.type, UsageEvents.sectionTypeName(section));
					if (section.getCount() > 0) {
						event.set(UsageEvent.CommonEventData.ad_id, section.getCount());
					}
					event.set(UsageEvent.CommonEventData.ad_type, section.getOutput());
					event.set(UsageEvent.CommonEventData.referring_section_id, section.getOutputKey());
					event.submit();
				}
				return true;
			}
		});

		if (changed) {
			flipboardManager.useTable("sections", true, new DatabaseHandler() {
				@Override
				public void createTable() {
					// The row is deleted before the section number is zeroed below, because the
					// delete needs that number.
					deleteRow("id = ?", new String[]{String.valueOf(section.getSectionNumber())});
				}
			});

			SectionDataCache.clearItems(section);

			// Reordering posts its own update; without it, a post tells observers the list
			// changed.
			if (reorderSections) {
				reorderSections(this.sections, true);
			} else {
				// let observers know that the sections list has changed.
				User.updateBus.post(new UserSessionWithFlag(this));
			}
			section.setSectionNumber(0);

			messageBus.post(new UserEvent(Message.SECTION_REMOVED, this, section));
			notifyObservers(Message.SECTION_REMOVED, section);
		}

		return changed;
	}

	public void muteAuthor(FeedSectionLink feedSectionLink) {
		UsageEvent.create(UsageEvent.EventAction.mute, UsageEvent.EventCategory.social)
			.set(UsageEvent.CommonEventData.section_id, feedSectionLink.remoteid)
			.set(UsageEvent.CommonEventData.type, feedSectionLink.feedType)
			.submit();
		// Builds the muted entry from the link's user id, username, title and service.
		UserState.MutedAuthor author = new UserState.MutedAuthor();
		author.authorID = feedSectionLink.userID;
		author.authorUsername = feedSectionLink.username;
		author.authorDisplayName  = feedSectionLink.title;
		author.serviceName = feedSectionLink.service;
		muteAuthors(Collections.singletonList(author));

		messageBus.post(new UserEvent(Message.MUTED_AUTHORS_CHANGED, this, null));
		notifyObservers(Message.MUTED_AUTHORS_CHANGED, null);
	}

	public void muteAuthors(final List<UserState.MutedAuthor> authorIDs) {
		syncState(new StateUpdate() {
			@Override
			public boolean apply() {
				if (userState != null) {
					// userState.muteAuthors reports whether the list changed, and that decides
					// whether a sync is queued.
					return userState.muteAuthors(authorIDs);
				} else {
					Log.MAIN.warn("Can't mute user, currentState is null");
				}
				return false;
			}
		});

		// Sections rebuild their toc items whether or not the state changed.
		invalidateSections();

		FlipboardManager.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				userBus.post(new SourceMutedMessage(StringRes.story_hidden_label_title));
			}
		});
	}

	public void muteSourceDomain(final String domain) {
		syncState(new StateUpdate() {
			@Override
			public boolean apply() {
				// True whenever the state data exists, including when the domain is already
				// listed, so a put is queued in both cases.
				boolean changed = userState != null && userState.state != null && userState.state.data != null;
				if (changed && !userState.state.data.mutedSourceDomains.contains(domain)) {
					userState.state.data.mutedSourceDomains.add(domain);
				}

				return changed;
			}
		});

		FlipboardManager.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				userBus.post(new SourceMutedMessage(StringRes.story_hidden_label_title));
				updateBus.post(new UserSession(User.this));
			}
		});
	}

	public void unmuteSourceDomains(final List<String> domains) {
		syncState(new StateUpdate() {
			@Override
			public boolean apply() {
				// True whenever the state data exists, even if none of the domains were muted.
				boolean changed = userState != null && userState.state != null && userState.state.data != null;
				if (changed) {
					userState.state.data.mutedSourceDomains.removeAll(domains);
				}
				return changed;
			}
		});
	}

	public void unmuteAuthors(final List<UserState.MutedAuthor> authors) {
		Log.MAIN.debug("Usage, unmute authors: %s", authors);
		syncState(new StateUpdate() {
			@Override
			public boolean apply() {
				if (userState != null) {
					return userState.unmuteAuthors(authors);
				} else {
					Log.MAIN.warn("Can't unmute user, currentState is null");
				}
				return false;
			}
		});
		invalidateSections();

		messageBus.post(new UserEvent(Message.MUTED_AUTHORS_CHANGED, this, null));
		notifyObservers(Message.MUTED_AUTHORS_CHANGED, null);
	}

	/**
	 * Returns true if the item should be hidden from the user.
	 */
	public boolean isItemHidden(FeedItem item) {
		// Checks in this order: hidden status updates, muted authors of the item, its primary item
		// and its original, then the source domain. A known source domain decides the result
		// alone.
		if (!showStatusUpdates && item.isStatus()) {
			return true;
		}
		if (userState != null) {
			if (isItemAuthorMuted(item)) {
				return true;
			}
			if (item.getPrimaryItem() != item && isItemAuthorMuted(item.getPrimaryItem())) {
				return true;
			}
			if (item.findOriginal() != item && isItemAuthorMuted(item.findOriginal())) {
				return true;
			}
			String sourceDomain = item.getSourceDomain();
			if (sourceDomain != null && userState.state != null && userState.state.data != null) {
				return userState.state.data.mutedSourceDomains.contains(sourceDomain);
			} else if (item.getRefersTo() != null) {
				// Hidden if the item that this item refers to is hidden.
				return isItemHidden(item.getRefersTo());
			}
		}

		List<FeedItem> references = item.getItems();
		// A group is hidden only when every child is hidden. A group with an empty child list is
		// hidden, since the loop never finds a visible child.
		if (item.isGroup() && references != null) {
			for (FeedItem child : references) {
				if (!isItemHidden(child)) {
					// If not all children are hidden then the item is not hidden.
					return false;
				}
			}
			// If we've reached the end, then every child was hidden, which means the item is hidden.
			return true;
		}

		return false;
	}

	/**
	 * Whether the item's author is muted or its source URL is hidden.
	 *
	 * @param item The item to check.
	 */
	boolean isItemAuthorMuted(final FeedItem item) {
		// The caller must ensure userState is non-null; isItemHidden checks it. The probe is
		// filled from the item and compared against the muted list.
		UserState.MutedAuthor blocker = mutedAuthorPool.removeFromBin(UserState.MutedAuthor.class, UserState.MutedAuthor.class);
		if (blocker == null) {
			blocker = new UserState.MutedAuthor();
		}
		blocker.authorID = item.getUserid();
		blocker.authorUsername = item.getAuthorUsername();
		blocker.authorDisplayName = item.getAuthorDisplayName();
		blocker.serviceName = item.getService();

		// && binds tighter than ||, so the URL check runs only when the item has a source URL.
		boolean isMuted = userState.isAuthorMuted(blocker) || item.getSourceURL() != null && userState.isHiddenURL(item.getSourceURL());

		// The probe goes back to the pool after the check, so it must not be kept by the
		// muted-author lookup.
		mutedAuthorPool.addToBin(UserState.MutedAuthor.class, blocker);

		return isMuted;
	}

	/**
	 * Checks if the user is currently muted.
	 */
	public boolean isUserMuted(String userId) {
		if (userId == null || userState == null || userState.state == null ||
				userState.state.data == null) {
			return false;
		}
		List<UserState.MutedAuthor> mutedAuthors = userState.state.data.getMutedAuthors();
		// Matches only on authorID; username and service are ignored.
		for (UserState.MutedAuthor author : mutedAuthors) {
			if (userId.equals(author.authorID)) {
				return true;
			}
		}
		return false;
	}


    public void hideItemUrl(final FeedItem item) {
        final String itemSourceURL = item.getSourceURL();
        if (itemSourceURL == null) {
            return;
        }
        syncState(new StateUpdate() {
            @Override
            public boolean apply() {
                // The message is posted inside apply, under lock on the caller's thread, and only
                // when the URL was newly added.
                boolean changed = User.this.userState != null && User.this.userState.addHiddenURL(itemSourceURL);
                if (changed) {
                    userBus.post(new ItemHiddenMessage(item, StringRes.story_hidden_label_title));
                }
                return changed;
            }
        });
    }

    public void postItemHidden(FeedItem item) {
        // Posts the hidden-item text without changing any state.
        userBus.post(new ItemHiddenMessage(item, StringRes.hidden_item_text_hidden));
    }

	public void setRateMeReply(final String s) {
		syncState(new StateUpdate() {
			@Override
			public boolean apply() {
				UserState state = userState;
				// The reply is stored only when the state data exists, and only then is a sync
				// queued.
				boolean modified = state != null && state.state != null && state.state.data != null;
				if (modified) {
					state.state.data.rateMeReply = s;
				}
				return modified;
			}
		});
	}

	//force sections to invalidate their tocitems so they'll be reloaded.
	void invalidateSections() {
		for (Section section : sections) {
			// Each section rebuilds its toc item, so that mute changes apply the next time it is
			// shown.
			section.refreshTocItem();
		}
	}

	public UserState createUserState() {
		// Long.parseLong throws NumberFormatException unless uid is a numeric string.
		return new UserState(Long.parseLong(uid), userState);
	}

	public ConfigService getFirstLoggedInService() {
		if (userState != null) {
			// The registry's read-later order decides which service is returned when several have
			// accounts.
			for (ConfigService service : ConfigServiceRegistry.getReadLaterServices()) {
				if (getAccountForService(service.id) != null) {
						return service;
				}
			}
		}
		return null;
	}

	public String getFirstLoggedInServiceId() {
		ConfigService service = getFirstLoggedInService();
		return service != null ? service.id : null;
	}

	public List<String> getBugReportEmails() {
		if (userState != null) {
			// Assumes state and data are present whenever userState is.
			return userState.state.data.emailAddressesForBugReporting;
		}
		return null;
	}

	public void setBugReportEmails(final List<String> emailAddresses) {
		// A null or empty list is ignored, so the stored addresses cannot be cleared through this
		// method.
		if (emailAddresses == null || emailAddresses.isEmpty()) {
			return;
		}
		syncState(new StateUpdate() {
			@Override
			public boolean apply() {
				// Returns true even without a state, so a put is still queued in that case.
				if (userState != null) {
					userState.state.data.emailAddressesForBugReporting = emailAddresses;
					userState.state.unmodified = false;
				}
				return true;
			}
		});
	}

	/**
	 * if the user logs into one service, we should logout of the other read
	 * later services.
	 */
	public void logoutOtherServices(final String serviceName) {
		List<Account> toRemove = new ArrayList<Account>();
		for (Map.Entry<String, Account> entry : accounts.entrySet()) {
			Account a = entry.getValue();
			// Every read-later account except the named service is logged out, through the
			// manager.
			if (a.isReadLaterService() && !a.getService().equals(serviceName)) {
				toRemove.add(entry.getValue());
			}
		}

		for (Account account : toRemove) {
			flipboardManager.logoutService(account.getService());
		}
	}

	/**
	 * Returns the subscription alert HTML for the service, or null if there is none.
	 */
	public String getSubscriptionHtml(String serviceName) {
		ConfigService service = FlipboardManager.getInstance().findService(serviceName);
		String alertText = null;
		// Only server-defined subscription services have alert text; all others return null.
		if (service.fromServer) {
			if (service.isSubscriptionService) {
				boolean isSmartphone = !FlipboardManager.getInstance().isTablet();
				Account account = getAccountForService(service.id);
				// Subscribing is allowed only on a standard device, and only when there is no
				// account or the account permits it.
				boolean allowedToSubscribe = FlipboardManager.isStandardDevice && (account == null || account.getUserService().getAllowedToSubscribe());
				if (account == null) {
					if (isSmartphone) {
						alertText = service.stateNonAuthenticatedSmartphoneHTML(allowedToSubscribe);
					} else {
						alertText = service.stateNonAuthenticatedTabletHTML(allowedToSubscribe);
					}
					// Only the unauthenticated case falls back to the generic HTML. An active
					// subscriber gets null.
					if (alertText == null) {
						alertText = FlipboardManager.getInstance().getDynamicString(service.stateNonAuthenticatedHTML);
					}
				} else if (!account.hasSubscription()) {
					if (isSmartphone) {
						alertText = service.stateAuthenticatedNonSubscriberSmartphoneHTML(allowedToSubscribe);
					} else {
						alertText = service.stateAuthenticatedNonSubscriberTabletHTML(allowedToSubscribe);
					}
				} else if (!account.hasActiveSubscription()) {
					if (isSmartphone) {
						alertText = service.stateAuthenticatedNonEntitledSmartphoneHTML(allowedToSubscribe);
					} else {
						alertText = service.stateAuthenticatedNonEntitledTabletHTML(allowedToSubscribe);
					}
				}
			}
		}
		return alertText;
	}

	public String getSubscriptionState(String serviceName) {
		ConfigService service = FlipboardManager.getInstance().findService(serviceName);
		String state = null;
		if (service.fromServer) {
			if (service.isSubscriptionService) {
				Account account = getAccountForService(service.id);
				if (account != null) {
					// Without an account the state is also "needsSubscription". Non-subscription
					// services return null.
					if (!account.hasSubscription()) {
						state = "needsSubscription";
					} else if (!account.hasActiveSubscription()) {
						state = "needsUpgrade";
					} else {
						state = "subscribed";
					}
				} else {
					state = "needsSubscription";
				}
			}
		}
		return state;
	}

	public String getAuthState(String serviceName) {
		Account account = getAccountForService(serviceName);
		String state;
		if (account != null) {
			// An active subscription is checked first, so an account with one is "entitled" rather
			// than "subscribed".
			if (account.hasActiveSubscription()) {
				state = "entitled";
			} else if (account.hasSubscription()) {
				state = "subscribed";
			} else {
				state = "authenticated";
			}
		} else {
			state = "unauthenticated";
		}
		return state;
	}

	public String getAccountHandle(String serviceName) {
		Account account = getAccountForService(serviceName);
		// Returns the account's subscription level, not its screen name.
		return account != null ? account.getSubscriptionLevel() : null;
	}

	public rx.Observable<RecommendedBoards> getRecommendedBoards2() {
		if (recommendedBoards == null) {
			// Fetches on the io thread and delivers on the main thread. Only valid results are
			// cached.
			return FlipboardManager.getInstance().getFlapClient().getClient().getRecommendedBoards()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnNext(new Action1<RecommendedBoards>() {
					@Override
					public void call(RecommendedBoards recommendedBoards) {
						if (recommendedBoards.isValid()) {
							User.this.recommendedBoards = recommendedBoards;
						}
					}
				});
		} else {
			// A cached value is emitted at once, with no thread switch.
			return rx.Observable.just(recommendedBoards);
		}
	}

	public void clearRecommendedBoards() {
		recommendedBoards = null;
		messageBus.post(new UserEvent(Message.RECOMMENDATIONS_CHANGED, this, null));
	}

	public List<Magazine> getMagazines() {
		// Without a valid uid, a null list is returned as it is and no fetch starts.
		if (magazines == null && isValidUid()) {
			fetchMagazines();
			return Collections.emptyList(); // returns immediately; MAGAZINES_CHANGED is sent once fetchMagazines finishes.
		}
		return magazines;
	}

	public List<Magazine> getContributorMagazines2() {
		return contributorMagazines;
	}

	public List<Magazine> getAllMagazines() {
		// A new list each call: own magazines first, then contributor ones.
		List<Magazine> allMagazines = new ArrayList<Magazine>();
		if (magazines != null) {
			allMagazines.addAll(magazines);
		}
		if (contributorMagazines != null) {
			allMagazines.addAll(contributorMagazines);
		}
		return allMagazines;
	}

	public Magazine findMagazine(String target) {
		if (target == null) {
			return null;
		}
		
		// Only own magazines are searched. When they are not loaded, a fetch starts and null is
		// returned this time.
		if (magazines != null) {
			for (Magazine m : magazines) {
				if (m.magazineTarget.equals(target)) {
					return m;
				}
			}
		} else {
			fetchMagazines();
		}

		return null;
	}

	public void setMagazines(List<Magazine> magazines) {
		updateMagazines(magazines, false);
	}
	
	public void updateMagazines(List<Magazine> magazines, boolean isContributorMagazine) {
		// Both flags write the magazines field. A null list is stored only when
		// isContributorMagazine is true.
		if (isContributorMagazine || magazines != null) {
			this.magazines = magazines;
		}
	}

	void loadMagazines(boolean async) {
		if (async) {
			// The async path announces MAGAZINES_CHANGED after the load; the synchronous one does
			// not.
			FlipboardManager.getInstance().runOnIo(new Runnable() {
				@Override
				public void run() {
					loadMagazinesFromDb();
					messageBus.post(new UserEvent(Message.MAGAZINES_CHANGED, User.this, null));
					notifyObservers(Message.MAGAZINES_CHANGED, magazines);
				}
			});
		} else {
			loadMagazinesFromDb();
		}
	}
	
	void loadMagazinesFromDb() {
		final List<Magazine> tempMagazines = new ArrayList<Magazine>();
		final List<Magazine> tempContributorMagazines = new ArrayList<Magazine>();
		flipboardManager.useTable("magazines", new DatabaseHandler() {
			@Override
			public void createTable() {
				if (tableExists("magazines")) {
					// Ordering by contributor puts own magazines (0) before contributor ones (1),
					// each kept in id order.
					query("SELECT * FROM MAGAZINES WHERE uid = ? ORDER BY contributor ASC, id ASC", uid);
					while (cursor.moveToNext()) {
						Magazine m = ConversionHelper.databaseHandlerToMagazine(this);
						if (getBoolean("contributor")) {
							tempContributorMagazines.add(m);
						} else {
							tempMagazines.add(m);
						}
					}
				} else {
					log.error("Unable to load magazines because table doesn't exist");
				}
			}
		});
		// Fresh lists replace both fields even when the table is missing, leaving them empty
		// rather than null.
		magazines = tempMagazines;
		contributorMagazines = tempContributorMagazines;
		log.debug("Loaded " + magazines.size() + " magazines and " + contributorMagazines.size() + " contributor magazines from database");
	}
	
	public void fetchMagazines() {
		log.debug("trying to fetch magazines, already fetching %s", magazineFetchCount);
		if (isFlipboardAccountAbsent()) {
			return;
		}

		// Only one pair of requests runs at a time. A call while the counter is non-zero does
		// nothing.
		if (magazineFetchCount.compareAndSet(0, 2)) {
            // The request uses the uid of the manager's current user, not this instance's uid.
            FlipboardManager.getInstance().getFlapClient().getClient().getUserMagazines(FlipboardManager.getInstance().getUser().uid)
					.subscribeOn(Schedulers.io())
					.subscribe(new EmptySubscriber<MagazineListResult>() {
						@Override
						public void onError(Throwable e) {
							// An error decrements without notifying. For example, if this fails
							// after the other request succeeded, no MAGAZINES_CHANGED is posted
							// for the pair.
							magazineFetchCount.decrementAndGet();
							log.debug("failure fetching magazines: %s", e);
						}

						@Override
						public void onNext(MagazineListResult response) {
							User.this.magazines = response.magazines;
							if (User.this.magazines == null) {
								User.this.magazines = new ArrayList<Magazine>();
							}
							saveMagazines(magazines, false);
							// Only the response that brings the counter to 0 posts
							// MAGAZINES_CHANGED.
							if (magazineFetchCount.decrementAndGet() == 0) {
								messageBus.post(new UserEvent(Message.MAGAZINES_CHANGED, User.this, null));
								notifyObservers(Message.MAGAZINES_CHANGED, magazines);
							}
						}
					});
            FlipboardManager.getInstance().getFlapClient().getClient().getContributorMagazines(FlipboardManager.getInstance().getUser().uid)
					.subscribeOn(Schedulers.io())
					.subscribe(new EmptySubscriber<MagazineListResult>() {
						@Override
						public void onError(Throwable e) {
							magazineFetchCount.decrementAndGet();
							log.debug("failure fetching contributor magazines: %s", e);
						}

						@Override
						public void onNext(MagazineListResult response) {
							User.this.contributorMagazines = response.magazines;
							if (contributorMagazines == null) {
								User.this.contributorMagazines = Collections.emptyList();
							}
							saveMagazines(contributorMagazines, true);
							if (magazineFetchCount.decrementAndGet() == 0) {
								messageBus.post(new UserEvent(Message.MAGAZINES_CHANGED, User.this, null));
								notifyObservers(Message.MAGAZINES_CHANGED, magazines);
							}
						}
					});
		}
	}
	
	public void saveMagazines(final List<Magazine> magazines, final boolean isContributorMagazines) {
		flipboardManager.useTable("magazines", new DatabaseHandler() {
			@Override
			protected void createTable() {
				if (tableExists("magazines")) {
					// Replaces all rows of this uid with the same flag; the "1" and "0" match how
					// the boolean is stored.
					deleteRows("uid = ? AND contributor = ?", new String[]{uid, isContributorMagazines ? "1" : "0"});
					for (Magazine magazine : magazines) {
						ContentValues values = new ContentValues();
						values.put("uid", uid);
						values.put("contributor", isContributorMagazines);
						values.put("descriptor", Json.toJsonBytes(magazine));
						insertRow(values);
					}
				} else {
					log.error("Unable to save magazines because table doesn't exist");
				}
			}
		});
	}

	public Map<String, Boolean> getPushSettings() {
		if (userState == null) {
			return null;
		}
		return userState.getPushNotificationSettings();
	}

	public void setPushSettings(final Map<String, Boolean> settings) {
		syncState(new StateUpdate() {
			@Override
			public boolean apply() {
				// Without a state nothing is stored and no sync is queued.
				if (userState == null) {
					return false;
				}
				userState.setPushNotificationSettings(settings);
				return true;
			}
		});
	}

	public void setProminenceOverride(final String prominenceOverride) {
 		syncState(new StateUpdate() {
 			@Override
 			public boolean apply() {
 				if (userState == null) {
 					return false;
 				}
 				// Assumes state and data are present whenever userState is.
 				userState.state.data.prominenceOverrideType = prominenceOverride;
 				return true;
 			}
 		});
	}

	public boolean isValidUid() {
		// Unlike hasUid, a null uid returns false instead of throwing.
		return uid != null && !uid.equals("0");
	}

	@Override
	public String toString() {
		return Format.format("User[uid=%s: %d sections, %d accounts]", uid, sections.size(), accounts.size());
	}

	public String toDebugString() {
		return Format.format("User[uid=%s: %d sections, %d accounts]\n\naccounts=%s\n",
                uid, sections.size(), accounts.size(), accounts);
	}

	public String getServiceNames() {
	    // Service names are joined with ", " in map iteration order, which ConcurrentHashMap does
	    // not specify.
	    if (accounts == null || accounts.isEmpty()) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		Iterator<Account> iterator = accounts.values().iterator();
		while (iterator.hasNext()) {
			sb.append(iterator.next().getService());
			if (iterator.hasNext()) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}

	public List<String> getSelectedShareServices() {
		return userState != null ? userState.getSelectedShareServices() : null;
	}

	public boolean hasContributorMagazine(String target) {
		if (contributorMagazines != null) {
			for (Magazine m : contributorMagazines) {
				if (m.magazineTarget != null && m.magazineTarget.equals(target)) {
					return true;
				}
			}
		}

		return false;
	}

	public boolean hasMagazineSection(Section section) {
		if (contributorMagazines != null) {
			String remoteId = section.getRemoteId();
			// Adds the "auth/" prefix before comparing. For example, "flipboard/magazine/x" is
			// checked as "auth/flipboard/magazine/x".
			if (!remoteId.startsWith("auth/")) {
				remoteId = "auth/" + remoteId;
			}
			for (Magazine m : contributorMagazines) {
				if (m.remoteid.equals(remoteId)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isOwnMagazineSection(Section section) {
		if (!section.isMagazine()) {
			return false;
		}

		String target = section.getMeta2().getMagazineTarget();
		// Can start a magazine fetch through findMagazine and return false until it completes.
		Magazine magazine = findMagazine(target);

		return magazine != null && uid.equals(magazine.author.userid);
	}

    public Magazine findMagazineByRemoteId(String magazineId) {
        List<Magazine> allMagazines = getAllMagazines();
		for (Magazine m : allMagazines) {
			// Compares remote ids exactly, with no "auth/" normalisation.
			if (m.remoteid.equals(magazineId)) {
				return m;
			}
		}

        return null;
    }

	public void adjustFlipCount(boolean increment) {
		// A local counter only; decrements can make it negative. apply writes to disk
		// asynchronously.
		int flipCount = preferences.getInt("local_flip_count", 0);
		if (increment) {
			flipCount++;
		} else {
			flipCount--;
		}
		preferences.edit().putInt("local_flip_count", flipCount).apply();
		messageBus.post(new UserEvent(Message.METRICS_CHANGED, this, null));
	}

	public void adjustLikeCount(boolean increment) {
		int likeCount = preferences.getInt("local_like_count", 0);
		if (increment) {
			likeCount++;
		} else {
			likeCount--;
		}
		preferences.edit().putInt("local_like_count", likeCount).apply();
		messageBus.post(new UserEvent(Message.METRICS_CHANGED, this, null));
	}

	public boolean isAllowed() {
		// Always true, so canShowBriefing is always true as well.
		return true;
	}

	/**
	 * Extra fields default to null. account is set only by the four- and six-argument
	 * constructors.
	 */
	public static class UserEvent extends MessageBus.Message<Message> {
		public String extraKey = null;
		public String extraValue = null;
		public String topicId = null;
		public String title = null;
		public final User user;
        public final Section section;
        public final Account account;

		public UserEvent(Message type, User user, Section section) {
			super(type);
			this.user = user;
			this.section = section;
			this.account = null;
		}

        public UserEvent(Message type, User user, Section section, Account account) {
            super(type);
            this.user = user;
            this.section = section;
            this.account = account;
        }

        public UserEvent(Message type, User user, Section section, Account account, String extraKey, String extraValue) {
            super(type);
            this.user = user;
            this.section = section;
            this.account = account;
            this.extraKey = extraKey;
            this.extraValue = extraValue;
        }
	}

}
