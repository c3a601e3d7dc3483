/*
 * Shows a paged list of suggested people to follow, loaded either from the server follow list page
 * by page or, for the contacts variant, by sending batches of the device's contact emails for
 * lookup. onCreate reads the user id, list type and service id from the arguments; onCreateView
 * builds the list, picks a usage source string and starts the first load. loadMore allows one
 * request at a time through the loading flag and stops once hasMore is false. onSuccess and
 * onError receive the Flap results and apply them on the UI thread before refreshing the adapter
 * and the empty state. The contacts cursor lives across batches and is closed in onDestroy.
 */
package flipboard.gui.section;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import flipboard.activities.BaseFragment;
import flipboard.activities.ServiceLoginActivity;
import flipboard.json.Json;
import flipboard.model.ConfigService;
import flipboard.model.FeedSectionLink;
import flipboard.model.UserListResult;
import flipboard.resources.Resources2;
import flipboard.service.Account;
import flipboard.service.ConfigAccessor;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Format;
import flipboard.toolbox.Observer;
import flipboard.toolbox.Util;
import flipboard.toolbox.events.LifecycleBindings;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.SocialHelper;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FindFriendsFragment extends BaseFragment implements Flap.Callback<Map<String, Object>>,
        Observer<User, User.Message, Object> {
    /**
     * Built in onCreateView with this fragment and friendsSource.
     */
    UserListAdapter adapter;
    /**
     * Results from every page so far, appended in onSuccess on the UI thread and not cleared in
     * this class.
     */
    final ArrayList<FeedSectionLink> items = new ArrayList<>();
    /**
     * Key for the next fetchFollowList page; null at the start and after an error.
     */
    String pageKey;
    /**
     * True from the start of a request until onSuccess or onError runs its UI block; it blocks
     * overlapping loadMore calls and keeps the empty view hidden meanwhile.
     */
    boolean loading;
    /**
     * Volatile because readContactEmails reads and writes it on the IO thread while the UI thread
     * also writes it.
     */
    volatile boolean hasMore = true;
    /**
     * Set in onError and never reset here; it switches the empty title to an error message and
     * hides the button.
     */
    boolean hasError;
    String userId;
    Flap.FollowListType listType;
    private RecyclerView userListView;
    private LinearLayoutManager layoutManager;
    private ViewGroup emptyView;
    private TextView emptyTitle;
    private TextView emptyButton;

    /**
     * Resolver used to read the user's contacts.
     */
    private ContentResolver contentResolver;
    /**
     * Cursor on the user's contacts.
     */
    private Cursor contactsCursor;
    /**
     * Set when a login started from this screen has returned; the next lookup result is logged.
     */
    private boolean awaitingLoginResult = false;
    /**
     * Usage source string passed to the adapter; it stays null for other list types when no
     * serviceId is given.
     */
    String friendsSource;

    /**
     * Optional; a blank value means no particular service.
     */
    String serviceId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            userId = args.getString("uid");
            // Enum.valueOf throws on a missing or unknown name, and onCreateView switches on
            // listType, so the arguments must carry a valid list type.
            listType = Flap.FollowListType.valueOf(args.getString("listType"));
            serviceId = args.getString("serviceId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Default source by list type; a serviceId overrides it below.
        switch (listType) {
            case SUGGESTED_FOLLOWERS:
                friendsSource = "find_friends";
                break;
            case SUGGESTED_FOLLOWERS_FROM_EMAIL:
                friendsSource = "find_friends_contacts";
                break;
            default:
                break;
        }

        ViewGroup root = (ViewGroup) inflater.inflate(Resources2.Layout2.user_list, null);
        userListView = (RecyclerView) root.findViewById(Resources2.Id.user_list_view);
        layoutManager = new LinearLayoutManager(getContext());
        userListView.setLayoutManager(layoutManager);
        emptyView = (ViewGroup) root.findViewById(Resources2.Id.empty);
        emptyTitle = (TextView) root.findViewById(Resources2.Id.empty_title);
        emptyButton = (TextView) root.findViewById(Resources2.Id.empty_button);

        boolean showServiceIcon = false;
        if (!Util.isBlank(serviceId)) {
            showServiceIcon = true;
        }
        if (listType == Flap.FollowListType.SUGGESTED_FOLLOWERS) {
            boolean hasAccount = FlipboardManager.getInstance().getUser().hasAccountForService(serviceId);
            // For a social service other than flipboard with no linked account, paging is turned
            // off, so the first loadMore does nothing and the empty view shows the login prompt.
            if (showServiceIcon && !"flipboard".equals(serviceId) && !hasAccount) {
                hasMore = false;
            }
        }

        if (showServiceIcon) {
            // Compared with the enum's name, so this serviceId value selects the contacts source
            // whatever the list type is.
            if (serviceId.equals(Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                friendsSource = "find_friends_contacts";
            } else {
                switch (serviceId) {
                    case "flipboard":
                        friendsSource = "find_friends_flipboard";
                        break;
                    case "twitter":
                        friendsSource = "find_friends_twitter";
                        break;
                    case "facebook":
                        friendsSource = "find_friends_facebook";
                        break;
                    case "googleplus":
                        friendsSource = "find_friends_googleplus";
                        break;
                    case "weibo":
                        friendsSource = "find_friends_weibo";
                        break;
                    default:
                        friendsSource = "find_friends";
                        break;
                }
            }
        }

        adapter = new UserListAdapter(this, friendsSource);
        userListView.setAdapter(adapter);

        userListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Fires when the last fully visible position equals items.size(); e.g. with 20
                // items it needs position 20. Repeated calls during a request are dropped by
                // loadMore's guards.
                if (layoutManager.findLastCompletelyVisibleItemPosition() == items.size()) {
                    loadMore();
                }
            }
        });

        // The subscription ends when the fragment is destroyed, and events are handled on the main
        // thread.
        FlipboardManager.getInstance().getUser().messageBus.events().compose(LifecycleBindings.<User.UserEvent>bindUntilFragmentDestroy(this))
                .observeOn(AndroidSchedulers.mainThread()).doOnNext(new Action1<User.UserEvent>() {
            @Override
            public void call(User.UserEvent e) {
                handleUserEvent(e);
            }

            /**
             * Reloads suggested follows when an account for this service is added.
             */
            public void handleUserEvent(User.UserEvent e) {
                User.Message action = e.getMessage();
                Account account = e.account;
                // Linking an account for this service, for example through the login button, turns
                // paging back on after it was switched off for the missing account, and starts a
                // load.
                if (action == User.Message.ACCOUNT_ADDED && account != null && serviceId != null) {
                    if (serviceId.equals(account.getService())) {
                        hasMore = true;
                        loadMore();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }).subscribe();

        // The observer is removed in onDestroy(). The contacts cursor, which is shared across contact
        // batches, is also closed there.
        FlipboardManager.getInstance().getUser().addObserver(this);
        // If a request started, loading is now true and the list is shown; if hasMore was already
        // false, the empty view appears at once.
        loadMore();
        updateEmptyState();

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FlipboardManager.getInstance().getUser().removeObserver(this);
        // readContactEmails is synchronized on this fragment too, so closing waits for any batch
        // in progress; its isClosed check then ends later batches.
        synchronized (this) {
            if (contactsCursor != null) {
                contactsCursor.close();
            }
        }
    }

    /**
     * The contacts variant reads a batch of emails on the IO thread and then sends the lookup from
     * the UI thread; every other type requests the next page by pageKey. loading is cleared only
     * in onSuccess or onError.
     */
    public void loadMore() {
        if (hasMore && !loading) {
            loading = true;
            if (listType == Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                FlipboardManager.getInstance().runOnIo(new Runnable() {
                    @Override
                    public void run() {
                        // Batch size comes from config; the list can be empty once the contacts
                        // run out, and that case also sets hasMore false.
                        final ArrayList<String> emails = readContactEmails(ConfigAccessor.getConfig().getMaxNumberEmailsPerLookupRequest());
                        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FlipboardManager.getInstance().getFlap().fetchSuggestedFollowsFromEmail(userId, emails, serviceId, FindFriendsFragment.this);
                            }
                        });
                    }
                });
            } else {
                // A null serviceId counts as the flipboard service.
                boolean isFlipboardService = (serviceId == null || serviceId.equals("flipboard"));
                FlipboardManager.getInstance().getFlap().fetchFollowList(userId, pageKey, listType, isFlipboardService, serviceId, this);
            }
        }
    }

    /**
     * Reads contact emails from a cursor and returns them.
     * If the requested number of contacts is unavailable, a smaller number will be returned.
     */
    public synchronized ArrayList<String> readContactEmails(int requestedNumberOfContacts) {
        ArrayList<String> emails = new ArrayList<>();
        // Resolver and cursor are created on the first call and reused; the contacts query has no
        // projection or filter, so it walks every contact row.
        if (contentResolver == null) {
            contentResolver = getActivity().getContentResolver();
        }
        if (contactsCursor == null) {
            contactsCursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        }
        // One-element selection argument array, reused for each contact's email query.
        String[] contactArgs = new String[1];
        // This loop reads hasMore, which is also written on the UI thread.
        while (emails.size() < requestedNumberOfContacts && hasMore) {
            // A closed cursor, as after onDestroy, ends the loop the same way as running out of
            // rows.
            if (!contactsCursor.isClosed() && contactsCursor.moveToNext()) {
                String contactId = contactsCursor.getString(contactsCursor.getColumnIndex(BaseColumns._ID));
                contactArgs[0] = contactId;
                Cursor cr = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", contactArgs, null);
                while (cr.moveToNext()) {
                    String address = cr.getString(cr.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    if (Util.isBlank(address)) {
                        continue;
                    }
                    emails.add(address);
                }
                cr.close();
            } else {
                hasMore = false;
            }
        }
        return emails;
    }

    /**
     * The empty view shows only when there are no items and no request is running. The title and
     * button then depend on error, list type and service, and are set only for the account owner;
     * for other users this method leaves the layout's own text.
     */
    void updateEmptyState() {
        if (items.isEmpty() && !loading) {
            emptyView.setVisibility(View.VISIBLE);
            userListView.setVisibility(View.GONE);
        } else {
            userListView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        if (hasError) {
            if (FlipboardManager.getInstance().getNetworkManager().isNetworkAvailable()) {
                emptyTitle.setText(Resources2.StringRes.find_friends_request_error_text);
            } else {
                emptyTitle.setText(Resources2.StringRes.find_friends_no_internet_text);
            }
            emptyButton.setVisibility(View.GONE);
        } else {
            // suggested follows
            boolean isAccountOwner = FlipboardManager.getInstance().getUser().uid.equals(userId);
            if (listType == Flap.FollowListType.SUGGESTED_FOLLOWERS) {
                if (isAccountOwner) {
                    // A blank serviceId counts as flipboard, not as a social service.
                    boolean isSocialService = !Util.isBlank(serviceId) && !"flipboard".equals(serviceId);
                    boolean hasAccount = FlipboardManager.getInstance().getUser().hasAccountForService(serviceId);
                    if (isSocialService && !hasAccount) {
                        final ConfigService service = FlipboardManager.getInstance().findService(serviceId);
                        emptyTitle.setText(Format.format(getString(Resources2.StringRes.follow_not_logged_in_to_social_network_format,
                                service.displayName())));
                        emptyButton.setVisibility(View.VISIBLE);
                        emptyButton.setText(Resources2.StringRes.login_button);
                        emptyButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(getActivity(), ServiceLoginActivity.class);
                                intent.putExtra("service", serviceId);
                                intent.putExtra("viewSectionAfterSuccess", false);
                                // Request code 0 is what onActivityResult checks to mark the next
                                // lookup for logging.
                                startActivityForResult(intent, 0);
                            }
                        });
                    } else if (!isSocialService) {
                        emptyTitle.setText(Resources2.StringRes.follow_empty_flipboard_suggestions);
                        showInviteFriendsButton();
                    } else {
                        final ConfigService service = FlipboardManager.getInstance().findService(serviceId);
                        emptyTitle.setText(Format.format(FlipboardManager.getInstance().getAppContext().getString(
                                Resources2.StringRes.follow_empty_social_network_suggestions_format), service.displayName()));
                        showInviteFriendsButton();
                    }
                }
            } else if (listType == Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                if (isAccountOwner) {
                    emptyTitle.setText(Resources2.StringRes.follow_empty_suggestions_from_email);
                    showInviteFriendsButton();
                }
            }
        }
    }

    private void showInviteFriendsButton() {
        emptyButton.setVisibility(View.VISIBLE);
        emptyButton.setText(Resources2.StringRes.follow_invite_friends_button);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SocialHelper.sendEmail(getFlipboardActivity(),
                        getString(Resources2.StringRes.follow_invite_email_subject),
                        getString(Resources2.StringRes.follow_invite_email_body_html), null);
            }
        });
    }

    /**
     * The raw map becomes a UserListResult through a JSON round trip; a null result counts as no
     * items and no page key. Field changes are posted to the UI thread.
     */
    @Override
    public void onSuccess(Map<String, Object> data) {
        UserListResult profileListResult =
                Json.fromJson(Json.toJson(data), UserListResult.class);
        List<FeedSectionLink> itemList = null;
        if (profileListResult != null) {
            itemList = profileListResult.items;
        }
        // Logged before the UI post, with a null list, and so a failure, if parsing gave nothing.
        if (awaitingLoginResult) {
            logFindFriendsEvent(itemList);
        }

        final String pageKeyValue = profileListResult != null ? profileListResult.pageKey : null;
        final List<FeedSectionLink> itemList2 = itemList;
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (itemList2 != null) {
                    items.addAll(itemList2);
                }
                pageKey = pageKeyValue;
                // The contacts list ignores pageKey; its hasMore is turned off in
                // readContactEmails once the contacts are used up.
                if (pageKey == null && listType != Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                    // without a page key only the contacts lookup can load more
                    hasMore = false;
                }

                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        });
    }

    /**
     * Any error ends paging for this fragment, and hasError keeps the error text in the empty
     * view.
     */
    @Override
    public void onError(String errorMessage) {
        if (awaitingLoginResult) {
            // A lookup after a login that fails is logged as unsuccessful.
            logFindFriendsEvent((List<FeedSectionLink>) null);
        }
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hasError = true;
                loading = false;
                hasMore = false;
                pageKey = null;

                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        });
    }

    @Override
    public void onChanged(User user, User.Message type, Object object) {
        if (type.equals(User.Message.FOLLOWING_CHANGED)) {
            Section section = (Section) object;
            if (section != null) {
                for (int i = 0; i < items.size(); ++i) {
                    FeedSectionLink item = items.get(i);
                    if (item.remoteid.equals(section.getRemoteId())) {
                        item.isFollowingAuthor = section.isFollowingAuthor();
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set whatever the result code, so the next onSuccess or onError logs the lookup and
        // clears the flag.
        if (requestCode == 0) {
            awaitingLoginResult = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Logs the connect_find_friends usage event for the lookup that follows a login.
     */
    private void logFindFriendsEvent(List<FeedSectionLink> items) {
        UsageEvent anEvent = UsageEvent.create(UsageEvent.EventAction.connect_find_friends, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.target_id, serviceId);
        if (items != null) {
            anEvent.set(UsageEvent.CommonEventData.success, 1);
            anEvent.set(UsageEvent.CommonEventData.num_items, items.size());
        } else {
            anEvent.set(UsageEvent.CommonEventData.success, 0);
        }
        anEvent.submit();
        awaitingLoginResult = false;
    }
}
