/*
 * Shows a tabbed pager of suggested people to follow, with one FindFriendsFragment per source
 * service, for the user id passed to newInstance. onCreateView rebuilds the source list each time
 * and adds the contacts-based email tab only when the app holds READ_CONTACTS. The pager adapter
 * creates each tab's fragment on first request and caches it by position. A show_find_friends
 * usage event carrying the nav_from value is submitted on the first view creation of each
 * instance.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.BaseFragment;
import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.gui.tabs.TabFragmentAdapter;
import flipboard.resources.R;
import flipboard.service.Flap;
import flipboard.toolbox.usage.UsageEvent;

import java.util.Arrays;
import java.util.List;

public class SuggestedUsersFragment extends BaseFragment {
    private static final String ARG_USER_ID = "argument_user_id";
    private static final String ARG_NAV_FROM = "argument_nav_from";

    List<String> sources;
    SparseArray<Fragment> fragments;
    String userId;
    private String navFrom;
    // the usage event is only submitted the first time this fragment builds its view
    private long lastShownTime = 0L;

    public static SuggestedUsersFragment newInstance(String userId, String navFrom) {
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        args.putString(ARG_NAV_FROM, navFrom);

        SuggestedUsersFragment suggestedUsersFragment = new SuggestedUsersFragment();
        suggestedUsersFragment.setArguments(args);
        return suggestedUsersFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values are read from the bundle that newInstance writes, so instances have to be
        // created through it.
        Bundle args = getArguments();
        userId = args.getString(ARG_USER_ID);
        navFrom = args.getString(ARG_NAV_FROM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // checkPermission returns 0 for a granted permission. Because this check runs on every
        // view creation, a permission granted later adds the contacts tab the next time the view
        // is built.
        if (getActivity().getPackageManager().checkPermission("android.permission.READ_CONTACTS", getActivity().getPackageName()) == 0) {
            sources = Arrays.asList(
                    "flipboard",
                    "facebook",
                    "twitter",
                    Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name(),
                    "googleplus"
            );
        } else {
            sources = Arrays.asList(
                    "flipboard",
                    "facebook",
                    "twitter",
                    "googleplus"
            );
        }

        // The fragment cache starts empty with each new view.
        fragments = new SparseArray<>();
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.suggested_users, null);
        final ViewPager viewPager = (ViewPager) layout.findViewById(R.id.suggested_users_pager);

        TabFragmentAdapter adapter = new TabFragmentAdapter(getFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Fragment fragment = fragments.get(position);
                if (fragment == null) {
                    fragment = new FindFriendsFragment();
                    Bundle args = new Bundle();
                    args.putString("uid", userId);

                    String from = sources.get(position);
                    // The email source is recognised by its list type name and gets no serviceId;
                    // every other source name becomes the serviceId for the general suggested
                    // followers list.
                    if (from.equals(Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                        args.putString("listType", Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
                    } else {
                        args.putString("listType", Flap.FollowListType.SUGGESTED_FOLLOWERS.name());
                        args.putString("serviceId", from);
                    }

                    fragment.setArguments(args);
                    fragments.put(position, fragment);
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return sources.size();
            }

            // Maps each source name to its tab icon; a source with no match gets 0.
            @Override
            public int getIcon(int position) {
                String value = sources.get(position);
                if ("flipboard".equals(value)) {
                    return R.drawable.find_friends_flipboard;
                } else if ("facebook".equals(value)) {
                    return R.drawable.find_friends_fb;
                } else if ("twitter".equals(value)) {
                    return R.drawable.find_friends_twitter;
                } else if (Flap.FollowListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name().equals(value)) {
                    return R.drawable.find_friends_contacts;
                } else if ("googleplus".equals(value)) {
                    return R.drawable.find_friends_google;
                } else if ("weibo".equals(value)) {
                    return R.drawable.find_friends_weibo;
                }

                return 0;
            }
        };
        viewPager.setAdapter(adapter);

        final SlidingTabLayout slidingTabLayout = (SlidingTabLayout) layout.findViewById(R.id.suggested_users_tab_strip);
        slidingTabLayout.setViewPager(0, viewPager, adapter);

        if (lastShownTime == 0) {
            UsageEvent.create(UsageEvent.EventAction.show_find_friends, UsageEvent.EventCategory.social).
                    set(UsageEvent.CommonEventData.nav_from, navFrom).submit();
        }
        // Set after every view creation; only its zero check above is read.
        lastShownTime = SystemClock.elapsedRealtime();
        return layout;
    }

}
