/*
 * Shows one service's section list in a drawer view with its own toolbar. With no pageKey argument
 * it lists the children of a SectionListItem passed in as JSON; with a pageKey it fetches the list
 * through Flap and adds the results on the UI thread. The options menu holds the user's web links
 * for the service plus a sign out or remove entry, both routed by a single toolbar listener. Sign
 * out goes through a confirmation dialog whose text and action depend on whether the service is
 * googlereader, flipboard or another. List clicks open feeds as sections and folders as further
 * service lists.
 */
package flipboard.gui.personal;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import flipboard.activities.BaseFragment;
import flipboard.activities.FlipboardActivity;
import flipboard.json.Json;
import flipboard.gui.ContentDrawerView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.DialogListenerAdapter;
import flipboard.gui.dialog.OptionDialogFragment;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListItem;
import flipboard.model.SectionListResult;
import flipboard.model.WebLink;
import flipboard.resources.R;
import flipboard.service.Account;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.Format;
import flipboard.util.NavigationHelper;
import flipboard.util.ShareHelper;

import java.util.List;

public class ServiceContentFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private FLToolbar toolbar;
    private ListView menuList;
    /**
     * Set from the arguments in onCreateView; the options menu and confirmSignOut read it later,
     * so they rely on that method having run.
     */
    String serviceId;
    /**
     * Set only in the pageKey branch of onCreateView; in the other mode it stays false, so the
     * menu shows sign out.
     */
    private boolean isGoogleReader;

    /**
     * sectionListItemString is JSON for a SectionListItem; it is used only when pageKey is empty.
     */
    public static ServiceContentFragment newInstance(String serviceId, String pageKey, String title, String sectionListItemString) {
        Bundle args = new Bundle();
        args.putString("service_id", serviceId);
        args.putString("pageKey", pageKey);
        args.putString("title", title);
        args.putString("sectionListItem", sectionListItemString);
        ServiceContentFragment fragment = new ServiceContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ContentDrawerView view = (ContentDrawerView) View.inflate(getActivity(), R.layout.content_drawer_menu, null);

        toolbar = (FLToolbar) view.findViewById(R.id.toolbar);
        menuList = (ListView) view.findViewById(R.id.menu_list_common);
        getFlipboardActivity().setSupportActionBar(toolbar);
        // Needed so onCreateOptionsMenu is called to build the link and sign out items.
        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        serviceId = arguments.getString("service_id");
        ConfigService service = FlipboardManager.getInstance().findService(serviceId);
        menuList.setOnItemClickListener(ServiceContentFragment.this);

        String title = arguments.getString("title");
        // An empty or null pageKey picks the static mode; the service is looked up either way but
        // used only in the fetch branch.
        if (TextUtils.isEmpty(arguments.getString("pageKey"))) {
            toolbar.setTitle(title);
            // A null parse result adds no rows, leaving the list empty.
            SectionListItem item = Json.fromJson(arguments.getString("sectionListItem"), SectionListItem.class);
            if (item != null) {
                for (ContentDrawerListItem section : item.getChildren()) {
                    view.listAdapter.addItem(section);
                }
            }
        } else {
            if (title == null) {
                // Falls back to the service name when no title was passed.
                title = service.getName();
            }
            toolbar.setTitle(title);
            isGoogleReader = serviceId.equals("googlereader");
            loadSectionItems(view, service, arguments.getString("pageKey"));
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears earlier items so a repeated call does not add the links and sign out item twice.
        menu.clear();

        // Maps the hash of each link title to its URL; a link titled "Profile" is stored under
        // "Profile".hashCode(), and a click on that title looks up the same key. Links whose
        // titles share a hash keep only the last URL.
        final SparseArray<String> urls = new SparseArray<>();
        List<WebLink> links = FlipboardManager.getInstance().getUser().getLinksForService(serviceId);
        for (WebLink l : links) {
            menu.add(l.getTitle());
            urls.put(l.getTitle().hashCode(), l.getUrl());
        }

        // This listener is replaced by the one set below, which also routes link clicks.
        if (urls.size() > 0) {
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    int key = menuItem.getTitle().hashCode();
                    if (menuItem.getTitle() != null && urls.get(key) != null) {
                        ShareHelper.openArticleDetailForResult(getActivity(), urls.get(key), false);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }

        // The sign out item carries its own id, menu_sign_out, which the listener checks before
        // trying the link titles.
        int menuItemTitle = isGoogleReader ? R.string.remove_button : R.string.sign_out;
        menu.add(0, R.id.menu_sign_out, 0, menuItemTitle);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_sign_out) {
                    confirmSignOut();
                    return true;
                }
                // Any other item is treated as a link and matched by the hash of its title.
                CharSequence linkTitle = item.getTitle();
                if (linkTitle != null && urls.get(linkTitle.hashCode()) != null) {
                    ShareHelper.openArticleDetailForResult(getActivity(), urls.get(linkTitle.hashCode()), false);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only "feed" and "folder" rows act on a click; other types do nothing.
        SectionListItem item = (SectionListItem) menuList.getItemAtPosition(position);

        if (item.type.equals("feed")) {
            SectionLauncher.forContentDrawerItem(item).openSection(view.getContext(), "toc");
        } else if (item.type.equals("folder")) {
            ConfigService service = FlipboardManager.getInstance().findService(item.service);
            // A folder without a pageKey opens the item itself; with one it opens the service list
            // for that key under the item's title.
            if (item.pageKey == null) {
                NavigationHelper.openServiceSectionItem(getActivity(), service, item);
            } else {
                NavigationHelper.openServiceList(getActivity(), service, item.pageKey, item.getTitle());
            }
        }
    }

    private void loadSectionItems(final ContentDrawerView drawer, final ConfigService service, String pageKey) {
        User user = FlipboardManager.getInstance().getUser();
        // The callback may run off the UI thread, so adapter changes go through addItems, which
        // posts them.
        FlipboardManager.getInstance().getFlap().fetchSectionList(user, service, pageKey, new Flap.SectionListCallback() {
            @Override
            public void onSuccess(SectionListResult result) {
                List<ContentDrawerListItem> items = result.getItems();
                // A null or empty result shows the no items message, the same as a fetch error.
                if (items == null || items.isEmpty()) {
                    drawer.showEmptyResource(R.string.no_items, false);
                } else {
                    // For the flipboard service the user's own Flipboard account is added as the
                    // first row.
                    if (service.id.equals("flipboard")) {
                        addItems(items, result.pageKey, FlipboardManager.getInstance().getUser().getAccountForService("flipboard"));
                    } else {
                        addItems(items, result.pageKey, null);
                    }
                }
            }

            @Override
            public void onError(String message) {
                drawer.showEmptyResource(R.string.no_items, false);
            }

            void addItems(final List<ContentDrawerListItem> items, final String pageKey, final Account account) {
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (account != null) {
                            drawer.listAdapter.addItem(account);
                        }
                        // Stores the result's page key on the drawer before the rows are added.
                        drawer.setPageKey(pageKey);
                        for (ContentDrawerListItem item : items) {
                            drawer.listAdapter.addItem(item);
                        }
                    }
                });
            }
        });
    }

    public void confirmSignOut() {
        // With the alternate flow on, no dialog is shown and nothing is signed out.
        if (FlipboardManager.getInstance().getHasAlternateFlow()) {
            return;
        }
        // The service name fills the title and message formats of the non-googlereader dialogs.
        final String name = FlipboardManager.getInstance().findService(serviceId).getName();

        final FlipboardActivity activity = (FlipboardActivity) getActivity();
        OptionDialogFragment dialog = new OptionDialogFragment();
        dialog.setNegativeTextRes(R.string.cancel_button);
        // googlereader gets remove wording; its positive button logs out the service and closes
        // the activity.
        if (isGoogleReader) {
            dialog.setTitle(activity.getString(R.string.confirm_remove_gr_title));
            dialog.setMessage(activity.getString(R.string.confirm_remove_gr_msg));
            dialog.setPositiveTextRes(R.string.remove_button);
            dialog.setListener(new DialogListenerAdapter() {
                @Override
                public void onPositiveClick(DialogFragment fragment) {
                    fragment.dismiss();
                    FlipboardManager.getInstance().logoutService(serviceId);
                    getActivity().finish();
                }
            });
        } else {
            dialog.setTitle(Format.format(activity.getString(R.string.confirm_sign_out_title_format), name));
            dialog.setPositiveTextRes(R.string.sign_out);
            // The flipboard service gets its own message, and its positive button closes the
            // activity and then logs the whole user out.
            if (serviceId != null && serviceId.equals("flipboard")) {
                dialog.setMessageRes(R.string.confirm_sign_out_msg_flipboard);
                dialog.setListener(new DialogListenerAdapter() {
                    @Override
                    public void onPositiveClick(DialogFragment fragment) {
                        fragment.dismiss();
                        activity.finish();
                        FlipboardManager.getInstance().logout(getActivity());
                    }
                });
            } else {
                dialog.setMessage(Format.format(activity.getString(R.string.confirm_sign_out_msg_format), name));
                dialog.setListener(new DialogListenerAdapter() {
                    @Override
                    public void onPositiveClick(DialogFragment fragment) {
                        fragment.dismiss();
                        // For other services only that service is logged out before the activity
                        // is closed.
                        FlipboardManager.getInstance().logoutService(serviceId);
                        getActivity().finish();
                    }
                });
            }
        }
        // Shown with the tag "sign_out"; nothing happens until a button is pressed.
        dialog.show(activity.getSupportFragmentManager(), "sign_out");
    }
}
