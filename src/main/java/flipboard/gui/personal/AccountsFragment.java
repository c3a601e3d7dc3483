/*
 * Shows the accounts drawer list built from services.json. onCreateView creates the adapter and
 * registers the fragment as a listener on that file, and onData parses it, keeps the service list
 * and posts rebuilt rows to the adapter on the UI thread. Account added or removed events rebuild
 * the rows from the stored list, so onCreateView must run before either path touches the adapter.
 * buildItems splits services into a linked accounts section and an add account section. A click
 * either starts a service login, sometimes after a confirmation dialog, or opens that service's
 * lists.
 */
package flipboard.gui.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.PageFragment;
import flipboard.activities.ServiceLoginActivity;
import flipboard.gui.ContentDrawerAdapter;
import flipboard.gui.ProgressToast;
import flipboard.gui.dialog.DialogListenerAdapter;
import flipboard.gui.dialog.OptionDialogFragment;
import flipboard.json.Json;
import flipboard.model.ConfigService;
import flipboard.model.ConfigServices;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.resources.R;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.service.WatchedFile;
import flipboard.toolbox.events.LifecycleBindings;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Log;
import flipboard.util.NavigationHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * A fragment that displays a list of social networks in the accounts drawer, which can
 * be clicked on to sign in to the social network or open its lists.
 */
public class AccountsFragment extends PageFragment implements AdapterView.OnItemClickListener, WatchedFile.FileListener {
    /**
     * Created in onCreateView; onData and user events replace its whole item list through
     * setItems.
     */
    ContentDrawerAdapter adapter;
    /**
     * Last list parsed from services.json; null until the first onData, which the user event
     * handler checks before rebuilding.
     */
    List<ConfigService> services;
    /**
     * Handle returned by addWatchedFile, kept only so onDestroyView can detach this listener.
     */
    private WatchedFile configRequest;
    /**
     * Read from the arguments in onCreate; it only decides whether setPageActive submits a usage
     * event.
     */
    private boolean isTab;

    private static Log log = Log.getLog("social_networks");

    /**
     * Passes isTab through the arguments bundle under "argument_is_tab", so it is restored when
     * the system recreates the fragment.
     */
    public static AccountsFragment newInstance(boolean isTab) {
        AccountsFragment fragment = new AccountsFragment();
        Bundle args = new Bundle();
        args.putBoolean("argument_is_tab", isTab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Expects the arguments set by newInstance; a fragment built some other way has no bundle
        // here.
        isTab = getArguments().getBoolean("argument_is_tab");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FlipboardActivity activity = getFlipboardActivity();
        ListView listView = (ListView) View.inflate(activity, R.layout.left_drawer_listview, null);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        // Starts with no items; the list stays empty until services.json arrives in onData.
        adapter = new ContentDrawerAdapter(activity, null);
        listView.setAdapter(adapter);
        // Watches services.json; onData fills the list, and the listener is removed in onDestroyView().
        configRequest = FlipboardManager.getInstance().addWatchedFile("services.json", this);
        listView.setOnItemClickListener(this);
        // The subscription is bound to the fragment's destroy and observed on the main thread,
        // because setItems changes the adapter's views.
        FlipboardManager.getInstance().getUser().messageBus.events()
            .compose(LifecycleBindings.<User.UserEvent>bindUntilFragmentDestroy(this))
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(new Action1<User.UserEvent>() {
                @Override
                public void call(User.UserEvent userEvent) {
                    User.Message message = userEvent.getMessage();
                    if ((message == User.Message.ACCOUNT_ADDED || message == User.Message.ACCOUNT_REMOVED) && services != null) {
                        // Uses the last services list; an event before services.json has loaded
                        // is skipped, as onData builds the list when it arrives.
                        adapter.setItems(buildItems(services));
                    }
                }
            }).subscribe();
        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches from services.json so onData is not delivered after the list view is gone.
        configRequest.removeListener(this);
    }

    @Override
    public void setPageActive(boolean pageActive) {
        super.setPageActive(pageActive);
        // Submits the enter event on each call while used as a tab, whatever the value of
        // pageActive.
        if (isTab) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc)
                    .set(UsageEvent.CommonEventData.type, "accounts")
                    .submit();
        }
    }

    @Override
    public void onData(String type, byte[] data, boolean isCached) throws IOException {
        // A null parse result is turned into an IOException thrown to the caller of onData.
        ConfigServices listConfigServices = Json.fromBytes(data, ConfigServices.class);
        if (listConfigServices == null) {
            throw new IOException("Bad data in services.json");
        }
        services = listConfigServices.services;
        // Items are built on the calling thread; only the adapter update is posted to the UI
        // thread.
        final List<ContentDrawerListItem> items = buildItems(services);
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setItems(items);
            }
        });
    }

    @Override
    public void onError(String errorMessage) {
        // Failures are only logged; the list keeps whatever rows it already had.
        Log.MAIN.debug("Loading services failed", new Object[0]);
    }

    @Override
    public void onMaintenance(String path) {
        Log.MAIN.debug("Loading service failed due to maintenance", new Object[0]);
    }

    /**
     * Builds drawer rows in two passes. Example: flipboard, twitter (linked) and facebook (not
     * linked), all with showSignIn, give unlinked = [twitter, facebook]; the second pass adds the
     * your accounts header and a twitter copy and drops twitter from unlinked; the end adds the
     * add account header and facebook.
     */
    List<ContentDrawerListItem> buildItems(List<ConfigService> listServices) {
        List<ConfigService> unlinked = new ArrayList<>(listServices.size());
        for (ConfigService service : listServices) {
            // The flipboard service never goes into the add account section.
            if (service.showSignIn && !service.id.equals("flipboard")) {
                unlinked.add(service);
            }
        }

        List<ContentDrawerListItem> items = new ArrayList<>(listServices.size());
        User user = FlipboardManager.getInstance().getUser();
        boolean haveLinkedAccount = false;
        for (ConfigService service : listServices) {
            Account account = user.getAccountForService(service.id);
            log.info("    service %s: logged in = %s", service.id, account != null);

            if (account == null && service.id.equals("googlereader")) {
                // Google Reader is only listed when signed in
                unlinked.remove(service);
            } else if (account != null && !service.id.equals("flipboard")) {
                // Works on a copy so the shared config entry keeps its own icon and description;
                // the copy shows the account's profile image, clipped round, and screen name.
                ConfigService serviceWithAccountInfo = service.copy();
                serviceWithAccountInfo.icon = String.valueOf(account.getProfileImageUrl());
                serviceWithAccountInfo.clipRound = true;
                serviceWithAccountInfo.description = String.valueOf(account.getScreenName());
                // The your accounts header is added once, just before the first linked service.
                if (!haveLinkedAccount) {
                    items.add(new ContentDrawerListItemHeader(String.valueOf(FlipboardManager.getInstance().getAppContext().getString(R.string.your_accounts)), null));
                    haveLinkedAccount = true;
                }
                items.add(serviceWithAccountInfo);
                unlinked.remove(service);
            }
        }

        // The add account header appears only when at least one sign-in service is still unlinked.
        if (unlinked.size() > 0) {
            String sectionTitle = FlipboardManager.getInstance().getAppContext().getString(R.string.add_account_section_title);
            items.add(new ContentDrawerListItemHeader(sectionTitle, null));
            items.addAll(unlinked);
        }
        return items;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final ConfigService service = (ConfigService) adapter.getItemAt(position);
        User user = FlipboardManager.getInstance().getUser();
        Account account = user.getAccountForService(service.id);
        if (account == null) {
            // Services whose sign-in creates a Flipboard account when the user has none.
            List<String> creatingAFlipboardSocialAccountIsNeeded = Arrays.asList("googleplus", "facebook", "twitter");
            // The dialog is shown only for these services when the user has no Flipboard account;
            // the login starts only on its positive button.
            if (user.isFlipboardAccountAbsent() && creatingAFlipboardSocialAccountIsNeeded.contains(service.id)) {
                // Show a dialog explaining that continuing with a social login creates a Flipboard account
                String message = String.format(getString(R.string.create_account_from_social_network_by_continuing), service.getName());
                OptionDialogFragment removeRequest = new OptionDialogFragment();
                removeRequest.setMessage(message);
                removeRequest.setPositiveTextRes(R.string.ok_button);
                removeRequest.setNegativeTextRes(R.string.not_now_button);
                removeRequest.setListener(new DialogListenerAdapter() {
                    @Override
                    public void onPositiveClick(DialogFragment dialog) {
                        AccountsFragment.this.startServiceLogin(service);
                    }
                });
                removeRequest.show(getFragmentManager(), "alert_dialog");
            } else {
                startServiceLogin(service);
            }
        } else {
            // A linked service opens its own lists, for example "getMyLists?service=twitter".
            String url = "getMyLists?service=" + service.id;
            NavigationHelper.openServiceList(getActivity(), service, url, null);
        }
    }

    public void startServiceLogin(ConfigService service) {
        // Login needs a network; without one a warning toast is shown and no activity starts.
        if (FlipboardManager.getInstance().getNetworkManager().isNetworkAvailable()) {
            Intent intent = new Intent(getActivity(), ServiceLoginActivity.class);
            intent.putExtra("service", service.id);
            intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialPane");
            startActivity(intent);
        } else {
            ProgressToast.showWarning(getFlipboardActivity(), getString(R.string.network_not_available));
        }
    }
}
