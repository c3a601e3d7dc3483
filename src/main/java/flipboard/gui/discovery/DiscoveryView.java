/*
 * Builds the explore screen: a tab strip bound to a pager whose adapter takes its sections from
 * the watched contentGuide.json file, plus a search box that opens the search activity. getView
 * must run before setCaption or onDismiss, since it creates the adapter those two use. The
 * adapter's auto-scroll starts when the page is shown or page 0 is selected, and stops on
 * dismissal or on leaving page 0. The config file is parsed on an IO thread, invalid guides are
 * dropped, and results are applied on the main thread until the activity is destroyed.
 */
package flipboard.gui.discovery;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.ExploreViewPagerAdapter;
import flipboard.gui.FloaterContent;
import flipboard.gui.search.SearchPhoneActivity;
import flipboard.json.Json;
import flipboard.model.ConfigContentGuide;
import flipboard.service.FlipboardManager;
import flipboard.service.WatchedFile;
import flipboard.toolbox.ColorUtils;
import flipboard.toolbox.events.LifecycleBindings;
import flipboard.toolbox.events.LoggingSubscriber;
import flipboard.toolbox.usage.UsageEvent;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DiscoveryView implements FloaterContent {
    private final FlipboardActivity activity;
    private final ViewGroup container;

    private ExploreViewPagerAdapter explorePagerAdapter;
    /**
     * Set to -1 so that no page counts as previously selected before the first selection.
     */
    private int lastPage = -1;

    public DiscoveryView(FlipboardActivity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }

    @Override
    public View getView() {
        View rootView = activity.getLayoutInflater().inflate(R.layout.fragment_discovery, container, false);
        final TabLayout tabs = (TabLayout) rootView.findViewById(R.id.fragment_discovery_explore_tab);
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.fragment_discovery_explore_view_pager);
        final TextView textView = (TextView) rootView.findViewById(R.id.search_box_place_holder);
        // Returning true consumes any touch that reaches the root itself, so it does not pass
        // through to whatever lies beneath.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        explorePagerAdapter = new ExploreViewPagerAdapter(activity);
        pager.setAdapter(explorePagerAdapter);
        tabs.setupWithViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Moving from page 0 to page 2 stops the scroll because lastPage is 0. Moving from
                // 2 to 1 does nothing, and moving from 1 back to 0 restarts it.
                if (position == 0) {
                    explorePagerAdapter.startAutoScroll();
                } else if (lastPage == 0) {
                    explorePagerAdapter.stopAutoScroll();
                }
                lastPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }
        });

        // load contentGuide.json to adapte the ExploreViewPagerAdapter
        final WatchedFile contentGuideFile = FlipboardManager.getInstance().getWatchedFile("contentGuide.json");
        contentGuideFile.observe().observeOn(Schedulers.io()).map(new Func1() {
            @Override
            public Object call(Object obj) {
                // Reading and parsing run on the IO scheduler, and a file with no bytes maps to
                // null.
                return toContentGuide((WatchedFile) obj);
            }

            public ConfigContentGuide toContentGuide(WatchedFile contentGuide) {
                byte[] data = contentGuide.readBytes();
                if (data != null) {
                    return Json.fromBytes(data, ConfigContentGuide.class);
                }
                return null;
            }
        }).filter(new Func1() {
            @Override
            public Object call(Object obj) {
                // Drops null guides and guides without sections, so onNext never receives either.
                return isValidGuide((ConfigContentGuide) obj);
            }

            public Boolean isValidGuide(ConfigContentGuide guide) {
                return guide != null && guide.sections != null;
            }
        }).observeOn(AndroidSchedulers.mainThread()).compose(LifecycleBindings.bindUntilActivityDestroy(activity))
                .subscribe(new LoggingSubscriber<ConfigContentGuide>() {
                    @Override
                    public void onNext(ConfigContentGuide configContentGuide) {
                        // Applies the guide's editions, replaces the adapter's sections and
                        // scrolls the tab strip back to its start.
                        FlipboardManager.getInstance().updateCurrentEdition(configContentGuide.editions);
                        explorePagerAdapter.setSections(configContentGuide.sections);
                        tabs.setScrollX(0);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
        // The reload is requested after the subscription exists, so its result reaches the
        // pipeline set up above.
        contentGuideFile.reload();

        Drawable icon = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.tabbar_search, null);
        icon.setColorFilter(ColorUtils.colorFilterFromResource(activity, R.color.nav_gray));
        // setCompoundDrawables draws with the bounds already on the drawable, so they are set to
        // the intrinsic size first.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        textView.setCompoundDrawables(icon, null, null, null);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearch(null);
            }
        });

        // handle intent
        Intent intent = activity.getIntent();
        if (intent.hasExtra("search_text")) {
            String text = intent.getStringExtra("search_text");
            openSearch(text);
        }

        return rootView;
    }

    @Override
    public void setCaption(String text) {
        // The text argument is ignored. Activation restarts auto-scroll, logs a search-enter event
        // and turns the one-shot indicator preference from its default true to false the first
        // time.
        explorePagerAdapter.startAutoScroll();
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.search).submit();
        if (FlipboardManager.getInstance().getPreferences()
                .getBoolean("pref_key_show_discovery_unread_indicator_once_explore_spotlight", true)) {
            FlipboardManager.getInstance().getPreferences().edit()
                    .putBoolean("pref_key_show_discovery_unread_indicator_once_explore_spotlight", false).apply();
        }
    }

    @Override
    public void onDismiss() {
        explorePagerAdapter.stopAutoScroll();
    }


    public void openSearch(String text) {
        Intent intent = new Intent(activity, SearchPhoneActivity.class);
        // Null or empty text launches search without the extra. The zero-argument transition
        // override suppresses the activity switch animation.
        if (text != null && !text.isEmpty()) {
            intent.putExtra("search_text", text);
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }
}
