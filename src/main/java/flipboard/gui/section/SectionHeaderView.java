/*
 * Stacks or overlaps a toolbar, one section header and a bottom divider line, and builds that
 * header for community, topic, profile or franchise sections. The divider comes from the inflated
 * XML in onFinishInflate and the toolbar from setToolbar. The header comes from whichever
 * add*Header method ran last, and that method may also switch the header to overlap the toolbar.
 * onMeasure sums or overlaps the three children's heights according to that choice. onLayout pins
 * the toolbar to the top, the divider to the bottom and the header directly above the divider. The
 * profile header fills its metric bar later, from the section's sidebar observable.
 */
package flipboard.gui.section;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.gui.MetricBar;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.board.BoardActions;
import flipboard.gui.board.ProfileHeaderView;
import flipboard.gui.community.GroupHeaderView;
import flipboard.gui.section.header.TopicHeaderView;
import flipboard.gui.userlist.FollowersListView;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemRenderHints;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.Metric;
import flipboard.model.Note;
import flipboard.model.SidebarGroup;
import flipboard.resources.R;
import flipboard.service.FLAdManager;
import flipboard.service.Section;
import flipboard.toolbox.Format;
import flipboard.util.ImageLoader;
import flipboard.util.NavigationHelper;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import rx.functions.Action1;

import java.util.ArrayList;
import java.util.List;

/**
 * Header View for Community, User Profile, and Topic pages.
 */
public class SectionHeaderView extends MarginViewGroup {
    private FLToolbar toolbar;
    /**
     * Points at the most recently added header; a header added earlier stays a child but is no
     * longer measured or laid out by this class.
     */
    private View header;
    private View bottomLine;
    // if this is true, toolbar and header overlap vertically
    // if this is false, toolbar is stacked above header
    private boolean sideBySide;


    public SectionHeaderView(Context context) {
        super(context);
    }

    public SectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Children added without layout params, such as the topic header inflated with a null parent,
     * get full-width, wrap-content margin params from here.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return newMarginLayoutParams();
    }

    protected MarginLayoutParams newMarginLayoutParams() {
        return new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // bottom_line must be present in the inflated layout, because every add*Header call and
        // both measure and layout use it without a null check.
        bottomLine = findViewById(R.id.bottom_line);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildNoMargins(toolbar, widthMeasureSpec, heightMeasureSpec);
        measureChildNoMargins(header, widthMeasureSpec, heightMeasureSpec);
        measureChildNoMargins(bottomLine, widthMeasureSpec, heightMeasureSpec);

        // The width is always the full spec size, whatever the spec mode.
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight;

        // Example with toolbar 56, header 120 and divider 1 (margins included): overlapping gives
        // max(56, 121) = 121, and stacking gives 177.
        if (sideBySide) {
            measuredHeight = Math.max(getHeightWithMargins(toolbar), getHeightWithMargins(header) + getHeightWithMargins(bottomLine));
        } else {
            measuredHeight = getHeightWithMargins(toolbar) + getHeightWithMargins(header) + getHeightWithMargins(bottomLine);
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Horizontal bounds for every child sit inside the left and right padding.
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();

        // layout toolbar to use top padding and span horizontally
        {
            int layoutTop = getPaddingTop();
            layoutVerticalTop(toolbar, layoutTop, left, right, 1);
        }
        // layout bottom line at the bottom
        {
            int layoutBottom = b - t - getPaddingBottom();
            // The value returned for the divider is subtracted so that the header's bottom edge
            // sits on the divider's top; in overlapping mode the header can then reach up into the
            // toolbar's area.
            layoutBottom -= layoutVerticalBottom(bottomLine, layoutBottom, left, right, 1);

            // layout header above bottom line
            layoutVerticalBottom(header, layoutBottom, left, right, 1);
        }
    }

    /**
     * Community pages overlap the group header with the toolbar and show the divider.
     */
    public void addCommunityHeader(Section section) {
        GroupHeaderView view = new GroupHeaderView(getContext());
        view.bindSection(section);
        addView(view);
        bottomLine.setVisibility(View.VISIBLE);
        header = view;
        sideBySide = true;
    }

    public void addTopicHeader(Section section) {
        // Inflated with a null parent, so it receives this view's default params on addView;
        // sideBySide is left as it was.
        TopicHeaderView header = (TopicHeaderView) LayoutInflater.from(getContext()).inflate(R.layout.section_header_topic, null);
        header.setItem(section);
        addView(header);
        bottomLine.setVisibility(View.VISIBLE);
        this.header = header;
    }

    public void addProfileHeader(final Section section) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this view as parent but without attaching lets the XML layout params
        // apply before addView.
        View view = inflater.inflate(R.layout.section_header_profile, this, false);
        final ProfileHeaderView profileHeader = (ProfileHeaderView) view.findViewById(R.id.section_header_profile_header);
        final MetricBar metricBar = (MetricBar) view.findViewById(R.id.section_header_profile_metric_bar);
        // Only the magazineCount and favorite metrics navigate; any other name is ignored, and
        // returning null satisfies the Unit-returning Kotlin function.
        metricBar.setOnMetricClickListener(new Function1<String, Unit>() {
            @Override
            public Unit invoke(String name) {
                switch (name) {
                    case "magazineCount":
                        NavigationHelper.openMagazineList(getContext(), section, "profile");
                        break;
                    case "favorite":
                        NavigationHelper.openCuratorLikes(getContext(), section.getUserId(), "profile");
                        break;
                    default:
                        break;
                }
                return null;
            }
        });
        // The placeholder keeps the bar non-empty until the first sidebar group with metrics
        // arrives, which removes it by its id.
        metricBar.addMetricItemView(new Metric("placeholder", "", 0, ""));

        section.getSidebarGroupsObservable().subscribe(new Action1<List<SidebarGroup>>() {
            @Override
            public void call(List<SidebarGroup> sidebarGroups) {
                if (sidebarGroups != null) {
                    for (SidebarGroup sidebarGroup : sidebarGroups) {
                        if (sidebarGroup.metrics == null || sidebarGroup.metrics.isEmpty()) {
                            continue;
                        }
                        metricBar.removeMetricItemView("placeholder");
                        // Each group with metrics adds its own batch and reselects articles, and
                        // the cap of four resets per group. Example: follower, articles,
                        // magazineCount, favorite, likes and flips put the follower value into the
                        // header text, send articles, magazineCount, favorite and likes to the
                        // bar, and drop flips.
                        List<Metric> commonSidebarMetrics = new ArrayList<>(sidebarGroup.metrics.size());
                        int commonCount = 0;
                        for (Metric metric : sidebarGroup.metrics) {
                            // A follower metric never reaches the bar or the count of four; it
                            // becomes the formatted followers text on the profile header instead.
                            if ("follower".equals(metric.getType())) {
                                profileHeader.setFollowersCount(
                                        Format.format(getResources().getString(R.string.follower_header_view_placeholder_format),
                                                metric.getValue()));
                            } else {
                                if (commonCount < 4) {
                                    commonSidebarMetrics.add(metric);
                                    commonCount++;
                                }
                            }
                        }
                        // The test passed here is true only for the articles id.
                        metricBar.addMetrics(commonSidebarMetrics, new Function1<String, Boolean>() {
                            @Override
                            public Boolean invoke(String id) {
                                return "articles".equals(id);
                            }
                        });
                        metricBar.setSelectedMetric("articles");
                    }
                }
            }
        });
        // Each tap on the followers count builds a new bottom sheet that lists this user's
        // followers.
        profileHeader.setOnFollowersClickListener(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                Context context = getContext();
                BottomSheetDialog dialog = new BottomSheetDialog(context);
                FollowersListView followersListView = new FollowersListView(context, section.getUserId(), section.getAuthorName());
                dialog.setContentView(followersListView.getContentView());
                dialog.show();
                return null;
            }
        });
        profileHeader.bindSection(section);
        addView(view);
        sideBySide = true;
        bottomLine.setVisibility(View.VISIBLE);
        header = view;
    }

    /**
     * franchisePageInfo, its title and its item are dereferenced without checks; a null section
     * only stops the opt-out click from doing anything.
     */
    public void addFranchiseHeader(final Section section, FranchisePageInfo franchisePageInfo) {
        final Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.actionbar_franchise_components, this, false);
        FLTextView promotedText = (FLTextView) view.findViewById(R.id.actionbar_franchise_promoted_text);
        FLTextView titleView = (FLTextView) view.findViewById(R.id.actionbar_franchise_title);
        FLTextView moreTextButton = (FLTextView) view.findViewById(R.id.actionbar_franchise_more_text);
        FLChameleonImageView optOutButton = (FLChameleonImageView) view.findViewById(R.id.actionbar_franchise_opt_out);
        FLChameleonImageView headerImage = (FLChameleonImageView) view.findViewById(R.id.actionbar_franchise_header_image);

        final String title = franchisePageInfo.title;
        final String remoteId = franchisePageInfo.remoteId;
        Note renderNote = franchisePageInfo.item.getReason();
        final FeedItem item = franchisePageInfo.item;
        titleView.setVisibility(View.VISIBLE);
        // toUpperCase uses the device's default locale.
        titleView.setText(title.toUpperCase());
        final FeedSectionLink optOutSectionLink = item.getOptOutSectionLink();
        // The opt-out button keeps its inflated visibility unless the item carries an opt-out
        // link.
        if (optOutSectionLink != null) {
            optOutButton.setVisibility(View.VISIBLE);
            optOutButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (section != null) {
                        BoardActions.hideFranchise((FlipboardActivity) getContext(), section, item, optOutSectionLink, title);
                    }
                }
            });
        }
        FeedItemRenderHints feedItemRenderHints = item.getGroupRenderHints();
        if (feedItemRenderHints != null) {
            Image image = feedItemRenderHints.headerImage;
            if (image != null) {
                headerImage.setVisibility(View.VISIBLE);
                ImageLoader.with(context).load(image).into(headerImage);
            }
        }
        String subtitle = null;
        // A flint ad with a reason note shows the note text. Otherwise, including an ad without a
        // note, the render hints subtitle is used, and if neither is present no subtitle appears.
        if (item.getFlintAd() != null && renderNote != null) {
            subtitle = renderNote.getText();
        } else if (feedItemRenderHints != null) {
            subtitle = feedItemRenderHints.subtitle;
        }
        if (subtitle != null) {
            // When a subtitle shows, the more button is moved to the bottom of its row; the cast
            // requires that its parent is a LinearLayout.
            promotedText.setText(subtitle);
            promotedText.setVisibility(View.VISIBLE);
            ((LinearLayout.LayoutParams) moreTextButton.getLayoutParams()).gravity = Gravity.BOTTOM;
        }
        // Without a remote id there is no section to open, so the more button is hidden and the
        // row gets no selector background.
        if (remoteId == null) {
            moreTextButton.setVisibility(View.GONE);
        } else {
            view.setBackgroundResource(R.drawable.rich_item_white_selector);
            moreTextButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap both opens the franchise section and logs the ad click for the
                    // item.
                    SectionLauncher.forSectionId(remoteId, null, title, null, null, item.getFlintAd(), section)
                            .openSection(context, "franchise_more");
                    FLAdManager.logAdClick(item.getClickValue(), item.getClickTrackingUrls(), item.getFlintAd(), false);
                }
            });
        }

        // Franchise headers leave sideBySide and the divider's visibility unchanged.
        addView(view);
        this.header = view;
    }

    public FLToolbar getToolbar() {
        return toolbar;
    }

    public void setToolbar(FLToolbar view) {
        // Removing the previous toolbar first keeps a single toolbar child.
        if (toolbar != null) {
            removeView(toolbar);
        }
        toolbar = view;
        addView(toolbar);
    }
}
