/*
 * Lays out one group of feed items below an optional header, placing each item view in the area of
 * the group's page template that matches its index. The header is made on first need and kept at
 * child index 0; setupToolbar fills it with a pooled or new toolbar whose menu depends on the
 * user's role in the section. Callers add item views with addItemViewHolder and then call
 * bindItems, which pairs them with the group's items by index. onMeasure and onLayout share the
 * same gap and area arithmetic, so sizes and positions agree. Visibility passed to test drives the
 * duration tracker, whose callbacks resume and pause the section's usage tracking.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.item.FeedItemView;
import flipboard.model.SectionPageTemplate;
import flipboard.resources.R;
import flipboard.resources.Resources2;
import flipboard.model.Magazine;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.ObjectPool;
import flipboard.toolbox.listeners.Predicate;
import flipboard.util.Log;
import flipboard.util.ToggleDurationTracker;

/**
 * One page of a section in the flip view: an optional header (toolbar and section header) above
 * the views of the group's items, each placed in its area of the group's page template.
 */
public class SectionPage extends ViewGroup implements Predicate, ToggleDurationTracker.Listener {
    private final Group group;
    protected final Section section;
    private final SectionViewTracker usageTracker;
    private final String navFrom;
    /**
     * Kept in the order added: view i gets item i and template area i (modulo the area count).
     */
    private final List<FeedItemView> itemViews = new ArrayList<>();
    /**
     * Built with this page as its listener, so its start and stop callbacks land in onStarted and
     * onStopped below.
     */
    private final ToggleDurationTracker visibilityTracker = new ToggleDurationTracker(this);
    private final int itemSpace;

    private SectionHeaderView headerView;
    /**
     * Kept so setupToolbar can apply it to a header made after it was set.
     */
    private ColorFilter headerBackground;
    private boolean imagePage;
    private boolean videoPage;
    private boolean audioPage;
    private boolean sectionTilePage;
    private boolean fullBleed;
    private boolean fullMargin;
    private boolean darkBackground;
    private boolean alwaysHideSeparator;
    /**
     * Remembered so a toolbar set up after hideTitleView also shows no title.
     */
    private boolean titleHidden;

    public SectionPage(Context context, Group group, Section section, SectionViewTracker usageTracker, String navFrom) {
        super(context);
        this.group = group;
        this.section = section;
        this.usageTracker = usageTracker;
        this.navFrom = navFrom;
        itemSpace = getResources().getDimensionPixelSize(Resources2.Dimen.item_space);
        setBackgroundColor(ContextCompat.getColor(context, Resources2.ColorRes.background_light));
        setWillNotDraw(false);
    }

    public Group getGroup() {
        return group;
    }

    public SectionHeaderView getHeaderView() {
        return headerView;
    }

    private SectionHeaderView ensureHeaderView() {
        if (headerView == null) {
            headerView = (SectionHeaderView) LayoutInflater.from(getContext()).inflate(flipboard.resources.R.layout.section_header, this, false);
            // Index 0 draws the header below the items; a full-bleed layout brings it to the front
            // instead.
            addView(headerView, 0);
        }
        return headerView;
    }

    /**
     * Puts a toolbar (a pooled one when there is one) at the top of the page, titled with the
     * section.
     */
    public void setupToolbar(View.OnClickListener mastheadClickListener, Toolbar.OnMenuItemClickListener menuItemClickListener,
                             boolean showHeaderBackground, boolean showCloseButton, ObjectPool viewPool) {
        FLToolbar toolbar = null;
        // The pool is searched from its end under its own lock, so the most recently pooled
        // toolbar is taken first.
        synchronized (viewPool) {
            for (int i = viewPool.getPool().size() - 1; i >= 0 && toolbar == null; i--) {
                Object pooled = viewPool.getPool().remove(i);
                if (pooled instanceof FLToolbar) {
                    toolbar = (FLToolbar) pooled;
                }
            }
        }
        if (toolbar == null) {
            toolbar = (FLToolbar) LayoutInflater.from(getContext()).inflate(R.layout.section_page_toolbar, this, false);
            // The toolbar keeps its own dispatcher and takes other listeners through addMenuListener;
            // a pooled toolbar comes from the same adapter and has this listener already.
            toolbar.addMenuListener(menuItemClickListener);
        }
        // A null title leaves the toolbar untitled for pages that hid it.
        toolbar.setTitle(titleHidden ? null : section.getTitle());
        setSectionMenu(toolbar);
        toolbar.bindFollowButton(section, navFrom);
        toolbar.setOnClickListener(mastheadClickListener);
        if (showCloseButton) {
            toolbar.setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel);
        } else {
            // Clearing the icon matters for a pooled toolbar that showed a close button on an
            // earlier page.
            toolbar.setNavigationIcon(null);
        }
        SectionHeaderView header = ensureHeaderView();
        header.setToolbar(toolbar);
        if (showHeaderBackground) {
            header.setBackgroundColor(ContextCompat.getColor(getContext(), Resources2.ColorRes.background_light));
            // The fresh background replaces any earlier one, so a filter from setHeaderBackground
            // is applied again here.
            if (headerBackground != null && header.getBackground() != null) {
                header.getBackground().setColorFilter(headerBackground);
            }
        }
    }

    /**
     * The section's menu, as SectionView.onMenuItemClick handles it: what any reader may do, and
     * what the magazine's owner or contributors, a group's members or another user's readers may
     * do besides.
     */
    private void setSectionMenu(FLToolbar toolbar) {
        // A pooled toolbar still holds the menu of the page it came from.
        toolbar.getMenu().clear();
        User user = FlipboardManager.getInstance().getUser();
        // Owner and contributor exclude each other: a magazine the user authored adds compose and
        // edit, one only found among the user's magazines adds compose and removing oneself; a
        // community group adds compose only.
        boolean owner = section.isMagazine() && section.isOwnedBy(user);
        Magazine magazine = section.isMagazine() && section.getMeta().getMagazineTarget() != null ? user.findMagazine(section.getMeta().getMagazineTarget()) : null;
        boolean contributor = magazine != null && !owner;
        // True only on a profile page of another user, which adds block, report and mute.
        boolean otherUser = section.isProfile() && !section.matchesUserId(user.uid);
        Context context = getContext();
        if (owner || contributor || section.isCommunityGroup()) {
            toolbar.addMenuItem(R.id.menu_flip_compose, context.getString(R.string.section_menu_compose));
        }
        if (owner) {
            toolbar.addMenuItem(R.id.section_edit_magazine, context.getString(R.string.edit_magazine_title));
        }
        if (contributor) {
            toolbar.addMenuItem(R.id.section_remove_self_as_contributor, context.getString(R.string.action_sheet_remove_self_from_contributors));
        }
        toolbar.addMenuItem(R.id.section_share_section, context.getString(R.string.share_button));
        toolbar.addMenuItem(R.id.section_flip_into, context.getString(R.string.action_sheet_add_to_magazine));
        toolbar.addMenuItem(R.id.section_open_search, context.getString(R.string.section_menu_search));
        toolbar.addMenuItem(R.id.section_sync_offline, context.getString(R.string.section_menu_offline));
        if (otherUser) {
            toolbar.addMenuItem(R.id.section_block_user_toggle, context.getString(R.string.block_user_with_name));
            toolbar.addMenuItem(R.id.section_report_user, context.getString(R.string.report_inappropriate_title));
            toolbar.addMenuItem(R.id.section_mute_user, context.getString(R.string.show_less_mute_user));
        }
        toolbar.addMenuItem(R.id.section_item_prominence_override, context.getString(R.string.prominence_override_density_display));
        toolbar.addMenuItem(R.id.section_to_top, context.getString(R.string.section_menu_to_top));
    }

    /** First page of a topic: the topic header. */
    public void showLoadingHeader() {
        ensureHeaderView().addTopicHeader(section);
    }

    /** First page of a profile: the profile header. */
    public void showMutedHeader() {
        ensureHeaderView().addProfileHeader(section);
    }

    /** First page of a community: the community header. */
    public void showSearchHeader() {
        ensureHeaderView().addCommunityHeader(section);
    }

    public void hideTitleView() {
        // The flag is set first so later toolbar setups see it too.
        titleHidden = true;
        if (headerView != null && headerView.getToolbar() != null) {
            headerView.getToolbar().setTitle(null);
        }
    }

    public void addItemViewHolder(FeedItemView itemView) {
        itemViews.add(itemView);
        // Item views go after the header, so the header keeps index 0.
        addView(itemView.getView());
    }

    /**
     * Gives each item view its item; called once the views and the toolbar are in place.
     */
    public void bindItems() {
        List<flipboard.model.FeedItem> items = group.getItems();
        for (int i = 0; i < itemViews.size(); i++) {
            FeedItemView view = itemViews.get(i);
            // Item views beyond the group's item count stay unbound.
            if (i < items.size()) {
                view.bindItem(section, items.get(i));
            }
        }
        // The header's bottom line shows once a header is added; some pages never show it.
        if (alwaysHideSeparator && headerView != null) {
            // Applied only here, so the flag and the header must both exist before bindItems runs.
            headerView.findViewById(R.id.bottom_line).setVisibility(GONE);
        }
    }

    public void setHeaderBackground(ColorFilter headerBackground) {
        this.headerBackground = headerBackground;
        // With no header yet, the filter waits for setupToolbar.
        if (headerView != null && headerView.getBackground() != null) {
            headerView.getBackground().setColorFilter(headerBackground);
        }
    }

    public boolean getImagePage() {
        return imagePage;
    }

    public void setImagePage(boolean imagePage) {
        this.imagePage = imagePage;
    }

    public void setVideoPage(boolean videoPage) {
        this.videoPage = videoPage;
    }

    public void setAudioPage(boolean audioPage) {
        this.audioPage = audioPage;
    }

    public void setSectionTilePage(boolean sectionTilePage) {
        this.sectionTilePage = sectionTilePage;
    }

    /** The items take the whole page, with no gaps and under the header. */
    public void setFullBleed(boolean fullBleed) {
        this.fullBleed = fullBleed;
        // The gap changes every item's size, so a new measure pass is needed.
        requestLayout();
    }

    /** The items keep twice the usual gap around them. */
    public void setFullMargin(boolean fullMargin) {
        this.fullMargin = fullMargin;
        requestLayout();
    }

    public void setAlwaysHideSeperator(boolean hide) {
        this.alwaysHideSeparator = hide;
        invalidate();
    }

    /**
     * Dark pages show their items inverted; the return value tells the items whether they are.
     */
    public boolean setDarkBackground(boolean dark) {
        this.darkBackground = dark;
        setBackgroundColor(dark ? Color.BLACK : ContextCompat.getColor(getContext(), Resources2.ColorRes.background_light));
        // The argument comes back unchanged, so callers can use it as the item views' inverted
        // flag.
        return dark;
    }

    public boolean canShowAds() {
        // Ads fit only pages not marked as image, video, audio or section tile pages.
        return !imagePage && !videoPage && !audioPage && !sectionTilePage;
    }

    // ---- visibility

    @Override
    public boolean test(boolean visible) {
        visibilityTracker.test(visible);
        for (FeedItemView itemView : itemViews) {
            // Only item views that implement Predicate hear about visibility.
            if (itemView instanceof Predicate) {
                ((Predicate) itemView).test(visible);
            }
        }
        return visible;
    }

    /** The section's time on screen counts only while one of its pages is shown. */
    @Override
    public void onStarted() {
        if (usageTracker != null) {
            usageTracker.resume();
        }
    }

    @Override
    public void onStopped(long duration) {
        // Pausing is skipped when tracking is already paused.
        if (usageTracker != null && !usageTracker.isPaused()) {
            usageTracker.pause();
        }
    }

    // ---- layout

    private int gap() {
        // Full bleed wins over full margin: with itemSpace 16 the gap is 0 for full bleed, 32 for
        // full margin and 16 otherwise.
        if (fullBleed) {
            return 0;
        }
        return fullMargin ? itemSpace * 2 : itemSpace;
    }

    private List<SectionPageTemplate.Area> areas(boolean landscape) {
        return group.getTemplate().getAreas(landscape);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int headerHeight = 0;
        if (headerView != null) {
            // In full bleed the header is still measured but its height is not reserved, so the
            // items start at the top edge.
            headerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            headerHeight = fullBleed ? 0 : headerView.getMeasuredHeight();
        }
        // A square page counts as portrait.
        boolean landscape = width > height;
        List<SectionPageTemplate.Area> areas = areas(landscape);
        int gap = gap();
        int contentWidth = Math.max(0, width - 2 * gap);
        // The content box is the page minus a gap on every side and the header's height, never
        // below 0.
        int contentHeight = Math.max(0, height - headerHeight - 2 * gap);
        for (int i = 0; i < itemViews.size(); i++) {
            View view = itemViews.get(i).getView();
            if (areas.isEmpty()) {
                // Without template areas every item view gets the whole content box.
                view.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
                continue;
            }
            // More items than areas reuse areas from the start: 5 items over 3 areas put items 3
            // and 4 in areas 0 and 1.
            SectionPageTemplate.Area area = areas.get(i % areas.size());
            // An area not at the left edge gives up one gap: with content width 1000 and gap 16,
            // an area at x 0.5 of width 0.5 is 500 - 16 = 484 wide, while one at x 0 keeps 500.
            int w = Math.max(0, Math.round(area.getWidth(landscape) * contentWidth) - (area.getX(landscape) > 0 ? gap : 0));
            int h = Math.max(0, Math.round(area.getHeight(landscape) * contentHeight) - (area.getY(landscape) > 0 ? gap : 0));
            view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        // The page always takes the full size it is offered, whatever the measure modes.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int headerHeight = 0;
        if (headerView != null) {
            // The header spans the full width at the top, also in full bleed where it overlaps the
            // items.
            headerView.layout(0, 0, width, headerView.getMeasuredHeight());
            headerHeight = fullBleed ? 0 : headerView.getMeasuredHeight();
        }
        boolean landscape = width > height;
        List<SectionPageTemplate.Area> areas = areas(landscape);
        int gap = gap();
        int contentWidth = Math.max(0, width - 2 * gap);
        int contentHeight = Math.max(0, height - headerHeight - 2 * gap);
        for (int i = 0; i < itemViews.size(); i++) {
            View view = itemViews.get(i).getView();
            int left = gap;
            int top = headerHeight + gap;
            if (!areas.isEmpty()) {
                SectionPageTemplate.Area area = areas.get(i % areas.size());
                float x = area.getX(landscape);
                float y = area.getY(landscape);
                // Mirrors the measure step: for the same page (1032 wide, gap 16) the area at x
                // 0.5 starts at 16 + 500 + 16 = 532 and ends at 1016, one gap from the right edge.
                left += Math.round(x * contentWidth) + (x > 0 ? gap : 0);
                top += Math.round(y * contentHeight) + (y > 0 ? gap : 0);
            }
            view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
        }
        if (fullBleed && headerView != null) {
            // the header stays on top of items that fill the page
            headerView.bringToFront();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // With the template log on, each page shows the score its template got.
        if (Log.getLog("templates").isEnabled()) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.RED);
            // 14 is scaled by screen density, so at density 3 the text is 42px.
            paint.setTextSize(getResources().getDisplayMetrics().density * 14);
            drawScores(canvas, paint);
        }
    }

    /**
     * Draws the page's template score (a layout debugging aid).
     */
    protected void drawScores(Canvas canvas, Paint textPaint) {
        // The text's baseline sits one item gap above the bottom, one gap in from the left.
        canvas.drawText(group.getTemplate().getName() + ": " + group.getScore(), itemSpace, getHeight() - itemSpace, textPaint);
    }
}
