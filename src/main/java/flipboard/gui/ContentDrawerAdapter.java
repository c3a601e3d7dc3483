/*
 * Adapts a list of content drawer items into list rows for an Android ListView. getItemViewType
 * sorts each item into one of ten recycling buckets, and getView uses the same item-type checks to
 * inflate or reuse a layout, bind it through a view holder kept in the view's tag, and attach
 * click handlers that open sections or the content guide settings. The item list is shared: the
 * constructor keeps the caller's list, and showLoading, hideLoading, addItem and setItems change
 * it in place on the UI thread and then call notifyDataSetChanged. A temporary loading row and the
 * most recently bound carousel are tracked in fields.
 */
package flipboard.gui;

import android.content.Context;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.section.SectionLauncher;
import flipboard.gui.section.item.CardPager;
import flipboard.model.CarouselCard;
import flipboard.model.ConfigBrick;
import flipboard.model.ConfigFolder;
import flipboard.model.ConfigSection;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher;
import flipboard.model.DualBrick;
import flipboard.model.SearchResultHeader;
import flipboard.model.SectionListItem;
import flipboard.model.TripleBrick;
import flipboard.resources.Resources2;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Format;
import flipboard.util.ImageLoader;
import flipboard.util.Log;
import flipboard.util.NavigationHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The mapping in getItemViewType and the branches in getView must agree. A recycled convertView is
 * cast to the holder class its branch expects, so each branch may only receive views from its own
 * view type.
 */
public class ContentDrawerAdapter extends BaseAdapter {
    /**
     * Logger for debug output about icons, brick padding and guide switcher widths.
     */
    private static Log log = Log.getLog("contentdrawer");
    /**
     * The placeholder row added by showLoading, or null when none is showing. isEnabled and
     * hideLoading compare against it by reference.
     */
    private ContentDrawerListItem loadingItem;
    /**
     * Used with getIdentifier so that an item icon string can be resolved to a drawable bundled in
     * the app.
     */
    private final String packageName;
    /**
     * Set to the carousel card that getView bound most recently. setItems clears it, so it can be
     * null until a carousel row is drawn again.
     */
    public CardPager carouselView;
    protected FlipboardActivity activity;
    /**
     * This is the same list object the constructor received, or a fresh ArrayList if that was
     * null. It must be mutable, because the loading, add and set methods change it directly.
     */
    private List<ContentDrawerListItem> items;
    private LayoutInflater inflater;
	/**
	 * When true, setItems keeps only ConfigFolder entries that have a remote id.
	 */
	private boolean showFoldersOnly;

	/**
	 * Holds the single title view of a section header row (item type 1).
	 */
	static class TitleViewHolder {
		FLTextView2 title;
	}

    /**
     * Holds the title of a non-top search result header. It has its own view type (7), separate
     * from TitleViewHolder, even though both use the same header layout, so the tag casts in
     * getView never mix them.
     */
    static class CategoryHeaderViewHolder {
        FLTextView2 title;
    }

    /**
     * Holds the text and arrow of the guide switcher header (item type 13). Both views open the
     * guide settings when tapped.
     */
    static class GuideSwitcherHeaderViewHolder {
        FLTextView topText;
        ImageView arrowDown;
    }

    /**
     * Holds the service icon and title of a top search result header.
     */
    static class SearchHeaderViewHolder {
        FLMediaView icon;
        FLTextView2 title;
    }

	/**
	 * Shared by three row kinds, and each fills only the fields it finds. Account rows set icon,
	 * topText, bottomText and root. Guide switcher rows set topText, bottomText and root. Default
	 * rows set all of them. Any field a layout does not provide stays null.
	 */
	static class RowViewHolder {
		FLTextView2 topText;
        FLTextView2 topTextSuffix;
        FLTextView2 bottomText;
        FLMediaView verifiedImage;
        FLMediaView icon;
        FLTextView2 unreadCount;
        FollowButton followButton;
        ViewGroup root;
        View defaultLayout;
    }

    /**
     * Views for a brick row of up to three tiles. Index 1 is the section's own brick, and 2 and 3
     * are the dual child or the triple columns.
     */
    static class BrickViewHolder {
        FLMediaView image1;
        FLMediaView image2;
        FLMediaView image3;
        FLStaticTextView title1;
        FLStaticTextView title2;
        FLStaticTextView title3;
        FLStaticTextView author1;
        FLStaticTextView author2;
        FLStaticTextView author3;
        LinearLayout imageContainer;
        View tile2;
        View tile3;
        FLStaticTextView subhead;
        View subheadDivider;
        View gradient1;
        View gradient2;
        View gradient3;
    }

    /**
     * Shared by the guide switcher header and the guide switcher row. It opens the settings screen
     * at the content guide preference with request code 3, then plays a slide-in transition.
     */
    private View.OnClickListener guideClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            activity.startActivityForResult(NavigationHelper.createSettingsIntent(activity, 0, "pref_international_content_guides"), 3);
            activity.overridePendingTransition(Resources2.AnimRes.slide_in_from_end, Resources2.AnimRes.stack_push);
        }
    };

    /**
     * A null list becomes an empty ArrayList, so the other methods never need to null-check items.
     * A non-null list is kept by reference and not copied.
     */
    public ContentDrawerAdapter(FlipboardActivity activity, List<ContentDrawerListItem> items) {
        this.activity = activity;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        if (items == null) {
            this.items = new ArrayList<ContentDrawerListItem>();
        }
        // The package name is read once from the application context for drawable lookups in
        // getView.
        this.packageName = FlipboardManager.getInstance().getAppContext().getPackageName();
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int pos) {
        return getItemAt(pos);
    }

    public ContentDrawerListItem getItemAt(int pos) {
        return this.items.get(pos);
    }

    /**
     * The row position doubles as the id. hasStableIds reports false because positions shift when
     * rows are added or removed.
     */
    public long getItemId(int pos) {
        return pos;
    }

    /**
     * Must be larger than the highest value getItemViewType returns, which is 9. ListView only
     * recycles views between rows of the same type.
     */
    @Override
    public int getViewTypeCount() {
        return 10;
    }

    /**
     * Maps item types to buckets as follows: 2→1, 13→8, 1→2, 4 with a brick→3, 10→4, 11→5, 12→6
     * for a Top header and 7 otherwise, 14→9. Everything else, including a type 4 section without
     * a brick, goes to 0, which is the default row in getView.
     */
    @Override
    public int getItemViewType(int position) {
        int size = this.items.size();
        // An out-of-range position or an empty list falls back to type 0 instead of throwing.
        if (position >= size || this.items.isEmpty()) {
            return 0;
        }

        ContentDrawerListItem item = this.items.get(position);
        int itemType = item.getItemType();
        if (itemType == 2) {
            return 1;
        } else if (itemType == 13) {
            return 8;
        } else if (itemType == 1) {
            return 2;
        } else if (itemType == 4) {
            // A type 4 item is a ConfigSection. Only one that carries a brick gets the brick
            // layout; without a brick it is drawn as a default row.
            ConfigSection configSection = ((ConfigSection) item);
            if (configSection.brick != null) {
                return 3;
            }
        } else if (itemType == 10) {
            return 4;
        } else if (itemType == 11) {
            return 5;
        } else if (itemType == 12) {
            // Top and other search headers use different layouts and holders, so they need
            // different buckets.
            SearchResultHeader.HeaderType headerType = ((SearchResultHeader) item).type;
            if (headerType == SearchResultHeader.HeaderType.Top) {
                return 6;
            }
            return 7;
        } else if (itemType == 14) {
            return 9;
        }

        return 0;
    }

    /**
     * Builds or reuses the row for pos. Each branch checks the item type, reuses convertView and
     * its tagged holder when present, and otherwise inflates a layout and caches its child views
     * in a new holder. It then binds the item's data. Every branch must reset any visibility, text
     * or listener it sets, because the same view is later bound to other items of that type.
     * Finally the item's invisible flag is applied to the whole row.
     */
    public View getView(int pos, View convertView, ViewGroup parent) {
        // An out-of-range position returns whatever convertView was passed, which may be null.
        if (pos >= this.items.size() || this.items.isEmpty()) {
            return convertView;
        }

        View view;

        ContentDrawerListItem item = this.items.get(pos);

        // Carousel rows are a CardPager built in code, not inflated from a layout.
        if (item.getItemType() == 14) {
            CardPager card;
            if (convertView != null) {
                view = convertView;
                card = (CardPager) view;
            } else {
                card = new CardPager(this.activity);
                view = card;
                // The fixed 200dp height and the optional top padding are set only when the card
                // is first created. A recycled card keeps them.
                card.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtil
                        .dpToPx(200.0F, this.activity)));
                // With bug reporting enabled, the carousel gets a small top margin of
                // item_space_mini.
                if (FlipboardManager.getInstance().getReportBugEnabled()) {
                    card.setPadding(0, this.activity.getResources().getDimensionPixelSize(
                            Resources2.Dimen.item_space_mini), 0, 0);
                }
            }
            card.setCardSections(((CarouselCard) item).sections);
            // Remembers the card so that code outside the adapter can reach the live carousel.
            carouselView = card;

        } else if (item.getItemType() == 11) {
            // Loading rows have no data to bind, so a recycled view is returned unchanged.
            if (convertView != null) {
                view = convertView;
            } else {
                view = this.inflater.inflate(Resources2.Layout2.content_drawer_row_loading, parent, false);
            }

        } else if (item.getItemType() == 13) {
            GuideSwitcherHeaderViewHolder holder;
            if (convertView != null) {
                view = convertView;
                holder = (GuideSwitcherHeaderViewHolder)view.getTag();
            } else {
                view = this.inflater.inflate(Resources2.Layout2.content_drawer_row_header_with_guide_switcher, parent, false);
                holder = new GuideSwitcherHeaderViewHolder();
                holder.topText = (FLTextView) view.findViewById(Resources2.Id.toptext);
                holder.arrowDown = (ImageView) view.findViewById(Resources2.Id.arrowDown);
                // Listeners are attached only on creation. They stay on the views through
                // recycling because they do not depend on the item.
                holder.topText.setOnClickListener(guideClickListener);
                holder.arrowDown.setOnClickListener(guideClickListener);
                view.setTag(holder);
            }

            ContentDrawerListItemHeaderWithGuideSwitcher headerItem = (ContentDrawerListItemHeaderWithGuideSwitcher)item;
            holder.topText.setText(headerItem.guideSwitcherItem.getTitle());

        } else if (item.getItemType() == 1) {
			TitleViewHolder titleHolder;

			// Section header row. Its title can be shown, filled from the account, or hidden,
			// depending on the category.
			if (convertView != null) {
				view = convertView;
				titleHolder = (TitleViewHolder)view.getTag();
			} else {
				view = this.inflater.inflate(Resources2.Layout2.content_drawer_row_header, parent, false);
				titleHolder = new TitleViewHolder();
				titleHolder.title = (FLTextView2) view.findViewById(Resources2.Id.title);
				view.setTag(titleHolder);
			}

            ContentDrawerListItemHeader headerItem = ((ContentDrawerListItemHeader) item);
            // This is reset on every bind because the branch below may hide the title.
            titleHolder.title.setVisibility(View.VISIBLE);

            String category = headerItem.category;
            String local_category = this.activity.getResources().getString(Resources2.StringRes.add_more_favorites_title);

            // The category is compared, ignoring case, with the localized add-more-favorites
            // title. For example, a category equal to that string shows the user's account name
            // instead of headerItem.title.
            if (category != null && category.equalsIgnoreCase(local_category)) {
                User user = FlipboardManager.getInstance().getUser();

                // The account's display name is used first. If it is empty, the screen name is
                // used instead.
                if (user.hasAccountForService("flipboard")) {
                    Account account = user.getAccountForService("flipboard");

                    String headerTitle = account.getName();
                    if (TextUtils.isEmpty(headerTitle)) {
                        headerTitle = account.getScreenName();
                    }
                    titleHolder.title.setText(headerTitle);
                } else {
                    // The title is set to GONE here; it is made VISIBLE again above when a
                    // recycled header view is bound.
                    titleHolder.title.setVisibility(View.GONE);
                }
            } else {
                // Any other category, or a null one, shows the header's own title.
                titleHolder.title.setText(headerItem.title);
            }

        } else if (item.getItemType() == 2) {
            RowViewHolder rowHolder;

            // Account row. A recycled icon is reset before the new icon loads, so the previous
            // image does not flash.
            if (convertView != null) {
                view = convertView;
                rowHolder = (RowViewHolder) view.getTag();
                rowHolder.icon.reset();
            } else {
                /*
                 * Create a new view and give it some properties.
                 */
                view = this.inflater.inflate(Resources2.Layout2.content_drawer_row_account, parent, false);
                rowHolder = new RowViewHolder();
                view.setTag(rowHolder);
                rowHolder.icon = (FLMediaView) view.findViewById(Resources2.Id.listview_icon);
                rowHolder.topText = (FLTextView2) view.findViewById(Resources2.Id.toptext);
                rowHolder.bottomText = (FLTextView2) view.findViewById(Resources2.Id.bottomtext);
                rowHolder.root = (ViewGroup) view.findViewById(Resources2.Id.content_drawer_row_root);
            }

            FLMediaView iconView = rowHolder.icon;
            iconView.setVisibility(View.VISIBLE);

            log.debug("o.getIcon %s", item.getIcon());
            ImageLoader.with(inflater.getContext()).load(item.getIcon()).into(iconView);

            // The account icon's layout params are changed in place to the account icon size on
            // each bind.
            ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
            layoutParams.width = this.activity.getResources().getDimensionPixelSize(Resources2.Dimen.content_drawer_flaccount_icon_size);
            layoutParams.height = this.activity.getResources().getDimensionPixelSize(Resources2.Dimen.content_drawer_flaccount_icon_size);

            rowHolder.topText.setText(item.getName());
            rowHolder.bottomText.setText(item.getDescription());

        } else if (item.getItemType() == 4 && ((ConfigSection) item).brick != null) {

            BrickViewHolder brickViewHolder;

            // Brick row. Tile 1 always shows this section, and tiles 2 and 3 depend on whether the
            // brick is dual, triple or single.
            final ConfigSection section = (ConfigSection) item;

            // Reuse an old view if we can, otherwise create a new one.
            if (convertView != null) {
                view = convertView;
                brickViewHolder = (BrickViewHolder) view.getTag();
            } else {
                view = this.inflater.inflate(Resources2.Layout2.content_drawer_row_bricks, parent, false);
                brickViewHolder = new BrickViewHolder();
                view.setTag(brickViewHolder);

                // Each tile layout holds the same child ids, so the lookups are scoped to each
                // tile view.
                final View firstTile = view.findViewById(Resources2.Id.firstSectionTile);
                View secondTile = view.findViewById(Resources2.Id.secondSectionTile);
                View thirdTile = view.findViewById(Resources2.Id.thirdSectionTile);
                final Context context = this.inflater.getContext();
                brickViewHolder.image1 = (FLMediaView) firstTile.findViewById(Resources2.Id.brickImage);
                // Each brick image gets its own selector drawable as a foreground.
                brickViewHolder.image1.setForeground(ContextCompat.getDrawable(context, Resources2.DrawableRes.rich_item_white_selector));
                brickViewHolder.image2 = (FLMediaView) secondTile.findViewById(Resources2.Id.brickImage);
                brickViewHolder.image2.setForeground(ContextCompat.getDrawable(context, Resources2.DrawableRes.rich_item_white_selector));
                brickViewHolder.image3 = (FLMediaView) thirdTile.findViewById(Resources2.Id.brickImage);
                brickViewHolder.image3.setForeground(ContextCompat.getDrawable(context, Resources2.DrawableRes.rich_item_white_selector));
                brickViewHolder.title1 = (FLStaticTextView) firstTile.findViewById(Resources2.Id.brickTitle);
                brickViewHolder.title2 = (FLStaticTextView) secondTile.findViewById(Resources2.Id.brickTitle);
                brickViewHolder.title3 = (FLStaticTextView) thirdTile.findViewById(Resources2.Id.brickTitle);
                brickViewHolder.author1 = (FLStaticTextView) firstTile.findViewById(Resources2.Id.brickAuthor);
                brickViewHolder.author2 = (FLStaticTextView) secondTile.findViewById(Resources2.Id.brickAuthor);
                brickViewHolder.author3 = (FLStaticTextView) thirdTile.findViewById(Resources2.Id.brickAuthor);
                brickViewHolder.imageContainer = (LinearLayout) view.findViewById(Resources2.Id.brickImageContainer);
                brickViewHolder.tile2 = secondTile;
                brickViewHolder.tile3 = thirdTile;
                brickViewHolder.subheadDivider = view.findViewById(Resources2.Id.subhead_divider);
                brickViewHolder.subhead = (FLStaticTextView) view.findViewById(Resources2.Id.subhead);
                brickViewHolder.gradient1 = firstTile.findViewById(Resources2.Id.brick_gradient);
                brickViewHolder.gradient2 = secondTile.findViewById(Resources2.Id.brick_gradient);;
                brickViewHolder.gradient3 = thirdTile.findViewById(Resources2.Id.brick_gradient);
            }

            // The subhead and its divider are shown or hidden together.
            if (!TextUtils.isEmpty(section.subhead)) {
                brickViewHolder.subhead.setText(section.subhead);
                brickViewHolder.subhead.setVisibility(View.VISIBLE);
                brickViewHolder.subheadDivider.setVisibility(View.VISIBLE);

            } else {
                brickViewHolder.subheadDivider.setVisibility(View.GONE);
                brickViewHolder.subhead.setVisibility(View.GONE);
            }

            // image1 is reset before loading, so a recycled row does not keep the previous
            // section's picture while the new one loads.
            brickViewHolder.image1.reset();
            ImageLoader.with(activity).load(section.brick.getImageURL()).fitCenter().placeholder(Resources2.DrawableRes.light_gray_box).into(brickViewHolder.image1);
            brickViewHolder.author1.setText(getSectionByline(section));
            brickViewHolder.title1.setText(getSectionTitle(section));
            // The dark gradient is needed only when author or title text is drawn over the image.
            boolean showGradient = section.brick.showAuthor || section.brick.showTitle;
            brickViewHolder.gradient1.setVisibility(showGradient ? View.VISIBLE : View.GONE);

            // Scaling needs a measured parent and a known brick width. On the first layout pass
            // the parent width can be 0, and then both the sizing and the click listener below are
            // skipped.
            if (parent.getWidth() > 0 && section.brick.width > 0) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) brickViewHolder.image1.getLayoutParams();

                // The width available to the image is the parent width minus the container's
                // horizontal padding.
                float totalWidth = parent.getWidth() - (brickViewHolder.imageContainer.getPaddingLeft() +
                        brickViewHolder.imageContainer.getPaddingRight());

                float bwidth = section.brick.width;
                float bheight = section.brick.height;

                // The image is scaled to fill the available width while keeping its aspect ratio.
                // For example, a parent of 1080 with 20px padding on each side gives 1040. A
                // 520×260 brick then gives a ratio of 2.0 and params of 1040×520.
                float ratio = totalWidth / bwidth;

                if (params == null) {
                    params = new RelativeLayout.LayoutParams(Math.round(bwidth * ratio), Math.round(bheight * ratio));
                } else {
                    params.width = Math.round(bwidth * ratio);
                    params.height = Math.round(bheight * ratio);
                }

                brickViewHolder.image1.setLayoutParams(params);

                // Tapping the first tile opens the section for this row.
                brickViewHolder.image1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        NavigationHelper.openSection(activity, section);
                    }
                });
            }

            // A dual brick shows the section's image beside its child brick's image.
            if (section.brick.isDualBrick()) {
                final DualBrick dualBrick = (DualBrick) section.brick;

                if (dualBrick.childBrick != null) {

                    int oldWidth = brickViewHolder.image1.getLayoutParams().width;
                    int oldHeight = brickViewHolder.image1.getLayoutParams().height;

                    // Both images get half of image1's current size. Continuing the example,
                    // 1040×520 becomes 520×260 for each. This is skipped while the size is not yet
                    // positive.
                    if (oldWidth > 0 && oldHeight > 0) {
                        brickViewHolder.image1.getLayoutParams().width = oldWidth / 2;
                        brickViewHolder.image1.getLayoutParams().height = oldHeight / 2;

                        log.debug("dual brick padding %s", brickViewHolder.image2.getPaddingLeft());

                        brickViewHolder.image2.getLayoutParams().width = oldWidth / 2;
                        brickViewHolder.image2.getLayoutParams().height = oldHeight / 2;
                    }

                    // The child tile's image, byline, title and gradient are bound the same way as
                    // tile 1, using the child brick's own flags.
                    brickViewHolder.image2.reset();
                    ImageLoader.with(activity).load(dualBrick.childBrick.getImageURL()).fitCenter().placeholder(Resources2.DrawableRes.light_gray_box).into(brickViewHolder.image2);
                    brickViewHolder.tile2.setVisibility(View.VISIBLE);
                    // The third tile is never used by a dual brick.
                    brickViewHolder.tile3.setVisibility(View.GONE);
                    brickViewHolder.author2.setText(getBrickByline(dualBrick.childBrick));
                    brickViewHolder.title2.setText(getBrickTitle(dualBrick.childBrick));
                    showGradient = dualBrick.childBrick.showAuthor || dualBrick.childBrick.showTitle;
                    brickViewHolder.gradient2.setVisibility(showGradient ? View.VISIBLE : View.GONE);

                    brickViewHolder.image2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            NavigationHelper.openSection(activity, dualBrick.childBrick.section);
                        }
                    });

                }

                else {
                    // A dual brick without a child shows only the first tile.
                    brickViewHolder.tile2.setVisibility(View.GONE);
                    brickViewHolder.tile3.setVisibility(View.GONE);
                }

            }

            else if (section.brick.isTripleBrick()) {
                // This clears any row-level click listener. Taps are handled by the individual
                // images instead.
                view.setOnClickListener(null);
                int oldWidth = brickViewHolder.image1.getLayoutParams().width;
                int oldHeight = brickViewHolder.image1.getLayoutParams().height;

                // A triple brick splits image1's current size into thirds. The height is further
                // reduced by header_title_minimum. For example, 1040×520 becomes width 346
                // (integer division), and height 173 minus that dimension.
                if (oldWidth > 0 && oldHeight > 0) {
                    brickViewHolder.image1.getLayoutParams().width = oldWidth / 3;
                    brickViewHolder.image1.getLayoutParams().height = (oldHeight / 3) - activity.getResources().getDimensionPixelSize(Resources2.Dimen.header_title_minimum);

                    // Images 2 and 3 copy image1's new size, so all three columns match.
                    brickViewHolder.image3.getLayoutParams().width = brickViewHolder.image2.getLayoutParams().width = brickViewHolder.image1.getLayoutParams().width;
                    brickViewHolder.image3.getLayoutParams().height = brickViewHolder.image2.getLayoutParams().height = brickViewHolder.image1.getLayoutParams().height;
                }

                final TripleBrick brick = (TripleBrick) section.brick;

                // When both extra columns exist, each is bound with its own image, text, gradient
                // and click listener that opens its section.
                if (brick.secondColumn != null && brick.thirdColumn != null) {
                    brickViewHolder.image2.reset();
                    ImageLoader.with(activity).load(brick.secondColumn.getImageURL()).fitCenter().placeholder(Resources2.DrawableRes.light_gray_box).into(brickViewHolder.image2);
                    brickViewHolder.image3.reset();
                    ImageLoader.with(activity).load(brick.thirdColumn.getImageURL()).fitCenter().placeholder(Resources2.DrawableRes.light_gray_box).into(brickViewHolder.image3);
                    brickViewHolder.image2.setVisibility(View.VISIBLE);
                    brickViewHolder.image3.setVisibility(View.VISIBLE);
                    brickViewHolder.tile2.setVisibility(View.VISIBLE);
                    brickViewHolder.tile3.setVisibility(View.VISIBLE);
                    brickViewHolder.author2.setText(getBrickByline(brick.secondColumn));
                    brickViewHolder.title2.setText(getBrickTitle(brick.secondColumn));
                    brickViewHolder.author3.setText(getBrickByline(brick.thirdColumn));
                    brickViewHolder.title3.setText(getBrickTitle(brick.thirdColumn));
                    showGradient = brick.secondColumn.showAuthor || brick.secondColumn.showTitle;
                    brickViewHolder.gradient2.setVisibility(showGradient ? View.VISIBLE : View.GONE);
                    showGradient = brick.thirdColumn.showAuthor || brick.thirdColumn.showTitle;
                    brickViewHolder.gradient3.setVisibility(showGradient ? View.VISIBLE : View.GONE);

                    brickViewHolder.image2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            NavigationHelper.openSection(activity, brick.secondColumn.section);
                        }
                    });

                    brickViewHolder.image3.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            NavigationHelper.openSection(activity, brick.thirdColumn.section);
                        }
                    });

                } else if (brick.secondColumn != null) {
                    // With only the second column, tile 3 is made INVISIBLE rather than GONE, so
                    // it still keeps its space in the row.
                    brickViewHolder.image2.reset();
                    ImageLoader.with(activity).load(brick.secondColumn.getImageURL()).fitCenter().placeholder(Resources2.DrawableRes.light_gray_box).into(brickViewHolder.image2);
                    brickViewHolder.image2.setVisibility(View.VISIBLE);
                    brickViewHolder.image3.setVisibility(View.INVISIBLE);
                    brickViewHolder.tile2.setVisibility(View.VISIBLE);
                    brickViewHolder.tile3.setVisibility(View.INVISIBLE);
                    brickViewHolder.author2.setText(getBrickByline(brick.secondColumn));
                    brickViewHolder.title2.setText(getBrickTitle(brick.secondColumn));
                    showGradient = brick.secondColumn.showAuthor || brick.secondColumn.showTitle;
                    brickViewHolder.gradient2.setVisibility(showGradient ? View.VISIBLE : View.GONE);
                    // The second column's section is stored as the image's tag here; no new click
                    // listener is attached in this case.
                    brickViewHolder.image2.setTag(brick.secondColumn.section);
                } else {
                    // With neither extra column, both extra tiles are made invisible but keep
                    // their space.
                    brickViewHolder.image2.reset();
                    brickViewHolder.image3.reset();
                    brickViewHolder.image2.setVisibility(View.INVISIBLE);
                    brickViewHolder.image3.setVisibility(View.INVISIBLE);
                    brickViewHolder.tile2.setVisibility(View.INVISIBLE);
                    brickViewHolder.tile3.setVisibility(View.INVISIBLE);
                }
            } else {
                // A brick that is neither dual nor triple shows only the first tile.
                brickViewHolder.tile2.setVisibility(View.GONE);
                brickViewHolder.tile3.setVisibility(View.GONE);
            }

        } else if (item.getItemType() == 10) {

            log.debug("item type guideswitch convertview %s - %s", convertView, convertView != null ? convertView.getTag() : null);
            RowViewHolder guideSwitcherRowHolder;
            // A recycled guide switcher row is reused only if its root has already been laid out
            // with a positive width. Otherwise a fresh view is inflated.
            if (convertView != null && ((RowViewHolder) convertView.getTag()).root.getWidth() > 0) {
                view = convertView;
                guideSwitcherRowHolder = (RowViewHolder) view.getTag();
            } else {
                view = this.inflater.inflate(Resources2.Layout2.content_drawer_row_guideswitcher, parent, false);
                guideSwitcherRowHolder = new RowViewHolder();
                view.setTag(guideSwitcherRowHolder);
                guideSwitcherRowHolder.topText = (FLTextView2) view.findViewById(Resources2.Id.toptext);
                guideSwitcherRowHolder.bottomText = (FLTextView2) view.findViewById(Resources2.Id.bottomtext);
                guideSwitcherRowHolder.root = (ViewGroup) view.findViewById(Resources2.Id.root_container);
            }

            guideSwitcherRowHolder.topText.setText(item.getTitle());
            guideSwitcherRowHolder.bottomText.setText(item.getDescription());
            // The listener is set on each bind because the holder may come from a freshly inflated
            // view.
            guideSwitcherRowHolder.root.setOnClickListener(guideClickListener);

            log.debug("parent %s and root %s", parent.getWidth(), guideSwitcherRowHolder.root.getWidth());
            // If the parent has a width but this root was never measured, the root is given
            // full-width, wrap-content params and a layout is requested, so the row can size
            // itself.
            if (parent.getWidth() > 0 && guideSwitcherRowHolder.root.getWidth() == 0) {
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                guideSwitcherRowHolder.root.setLayoutParams(params);
                guideSwitcherRowHolder.root.requestLayout();
            }

        } else if (item.getItemType() == 12) {
            SearchResultHeader searchHeader = (SearchResultHeader) item;

            SearchResultHeader.HeaderType headerType = searchHeader.type;
            // A Top search header shows a service icon next to the title.
            if (headerType == SearchResultHeader.HeaderType.Top) {
                SearchHeaderViewHolder holder;
                if (convertView != null) {
                    view = convertView;
                    holder = (SearchHeaderViewHolder)view.getTag();
                } else {
                    view = this.inflater.inflate(Resources2.Layout2.content_drawer_row_search_header, parent, false);
                    holder = new SearchHeaderViewHolder();
                    holder.icon = (FLMediaView) view.findViewById(Resources2.Id.icon);
                    holder.title = (FLTextView2) view.findViewById(Resources2.Id.title);
                    view.setTag(holder);
                }

                holder.title.setText(searchHeader.title);
                // The icon is looked up from the header's service. If the service is unknown or
                // has no icon, the icon is hidden.
                ConfigService service = FlipboardManager.getInstance().findService(searchHeader.service);
                if (service != null && service.getIcon() != null) {
                    ImageLoader.with(inflater.getContext()).load(service.getIcon()).into(holder.icon);
                    holder.icon.setVisibility(View.VISIBLE);
                } else {
                    holder.icon.setVisibility(View.GONE);
                }

            } else {
                // A category search header reuses the plain header layout with its own holder
                // class.
                CategoryHeaderViewHolder categoryHolder;
                if (convertView != null) {
                    view = convertView;
                    categoryHolder = (CategoryHeaderViewHolder)view.getTag();
                } else {
                    view = this.inflater.inflate(Resources2.Layout2.content_drawer_row_header, parent, false);
                    categoryHolder = new CategoryHeaderViewHolder();
                    categoryHolder.title = (FLTextView2) view.findViewById(Resources2.Id.title);
                    view.setTag(categoryHolder);
                }

                String headerTitle = searchHeader.title;
                // remove category part from beginning (but only if header starts with category)
                if (headerTitle.startsWith(searchHeader.categoryList)) {
                    // Removes the leading category text and any surrounding spaces. For example,
                    // with categoryList "Sports", the title "Sports Football" becomes "Football".
                    // A title that does not start with the category is left unchanged.
                    headerTitle = headerTitle.substring(searchHeader.categoryList.length()).trim();
                }

                categoryHolder.title.setText(headerTitle);
            }

        } else {
            /*
             * Create a new view and give it some properties.
             */
            RowViewHolder rowHolder;

            // Default row. The icon is reset on reuse, and every optional view below is shown or
            // hidden explicitly on each bind.
            if (convertView != null) {
                view = convertView;
                rowHolder = (RowViewHolder) convertView.getTag();
                rowHolder.icon.reset();
            } else {
                view = this.inflater.inflate(Resources2.Layout2.content_drawer_row_default, parent, false);
                rowHolder = new RowViewHolder();
                view.setTag(rowHolder);
                rowHolder.topText = (FLTextView2) view.findViewById(Resources2.Id.toptext);
                rowHolder.topTextSuffix = (FLTextView2) view.findViewById(Resources2.Id.toptext_suffix);
                rowHolder.bottomText = (FLTextView2) view.findViewById(Resources2.Id.bottomtext);
                rowHolder.verifiedImage = (FLMediaView) view.findViewById(Resources2.Id.verified_image);
                rowHolder.icon = (FLMediaView) view.findViewById(Resources2.Id.listview_icon);
                rowHolder.unreadCount = (FLTextView2) view.findViewById(Resources2.Id.unreadCount);
                rowHolder.followButton = (FollowButton) view.findViewById(Resources2.Id.follow_button);
                rowHolder.defaultLayout = view.findViewById(Resources2.Id.content_drawer_row_default_layout);
                rowHolder.root = (ViewGroup) view.findViewById(Resources2.Id.content_drawer_row_root);
            }

            Section followSection = null;

            boolean isConfigSection = item instanceof ConfigSection;
            if (isConfigSection) {
                // Looks up the user's existing section by remote id. If none is found, a new
                // Section is built from the id and the item's title, so the follow button still
                // has something to act on.
                String remoteid = String.valueOf(((ConfigSection)item).remoteid);
                followSection = FlipboardManager.getInstance().getUser().findSection(remoteid);
                if (followSection == null && remoteid != null) {
                    followSection = new Section(remoteid, null, item.getTitle(), null, null, false);
                }

                // A row with a follow section shows the follow button, and tapping the row body
                // opens that section with the "simple_content_guide" source.
                if (followSection != null) {
                    rowHolder.followButton.setVisibility(View.VISIBLE);
                    rowHolder.followButton.setSection(followSection);

                    final Section finalSection = followSection;
                    rowHolder.defaultLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SectionLauncher.forSection(finalSection).openSection(activity, "simple_content_guide");
                        }
                    });

                } else {
                    rowHolder.followButton.setVisibility(View.GONE);
                }

            } else {
                // Rows that are not config sections lose both the follow button and any row click
                // listener left from an earlier binding.
                rowHolder.followButton.setVisibility(View.GONE);
                rowHolder.defaultLayout.setOnClickListener(null);
                rowHolder.defaultLayout.setClickable(false);
            }

            FLTextView2 topTextView = rowHolder.topText;
            FLTextView2 bottomTextView = rowHolder.bottomText;
            FLMediaView iconView = rowHolder.icon;

            if (topTextView != null) {
                topTextView.setText(item.getName());

                // Disabled items use the grey subtitle color for their name. Enabled items use the
                // normal title color.
                int colorRes = item.isDisabled() ? Resources2.ColorRes.content_drawer_subtitle_grey : Resources2.ColorRes.content_drawer_title;
                topTextView.setTextColor(ContextCompat.getColor(activity, colorRes));
            }

            // An empty or null description hides the second line instead of leaving a blank gap.
            if (bottomTextView != null) {
                if (item.getDescription() != null && !item.getDescription().isEmpty()) {
                    bottomTextView.setVisibility(View.VISIBLE);
                    bottomTextView.setText(item.getDescription());
                } else {
                    bottomTextView.setVisibility(View.GONE);
                }
            }

            // Icon lookup order: a drawable bundled in the app with that name, then an "http" URL
            // loaded through ImageLoader, otherwise the icon is hidden.
            if (iconView != null && item.getIcon() != null) {
                iconView.setVisibility(View.VISIBLE);
                // getIdentifier returns 0 when no drawable with that name exists in this package.
                int resId = activity.getResources().getIdentifier(item.getIcon(), "drawable", packageName);
                if (resId != 0) {
                    iconView.setBitmap(resId);
                } else {
                    String icon = item.getIcon();
                    if (icon != null) {

                        if (icon.startsWith("http")) {
                            // Profile feeds get a circular crop. For example, a ConfigSection with
                            // feedType "profile" and an http icon is loaded with circle().
                            boolean isProfile = isConfigSection && "profile".equals(((ConfigSection) item).feedType);
                            ImageLoader.Request request = ImageLoader.with(inflater.getContext());
                            if (isProfile) {
                                request.circle();
                            }
                            request.load(icon).into(iconView);

                        } else {
                            // A non-http string that is not a bundled drawable cannot be loaded,
                            // so the icon is cleared and hidden.
                            iconView.reset();
                            iconView.setVisibility(View.GONE);
                        }
                    } else {
                        if (isConfigSection) {
                            ConfigSection configSection = (ConfigSection) item;
                            if (configSection.remoteid != null) {
                                ConfigService service = FlipboardManager.getInstance().findService(configSection.remoteid.toString());
                                if (service != null) {
                                    boolean isProfile = "profile".equals(configSection.feedType);
                                    ImageLoader.Request request = ImageLoader.with(inflater.getContext());
                                    if (isProfile) {
                                        request.circle();
                                    }
                                    request.load(service.getIcon()).into(iconView);
                                }
                            } else {
                                iconView.reset();
                                iconView.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                // Every default-row icon is sized to row_icon_size, whichever source it came from.
                ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
                layoutParams.width = this.activity.getResources().getDimensionPixelSize(Resources2.Dimen.row_icon_size);
                layoutParams.height = this.activity.getResources().getDimensionPixelSize(Resources2.Dimen.row_icon_size);
            } else {
                // Items without an icon hide the icon view.
                iconView.setVisibility(View.GONE);
            }

            FLTextView2 topTextSuffixView = rowHolder.topTextSuffix;
            // The suffix is always written, with null when absent, so a recycled row never keeps
            // an old suffix.
            if (topTextSuffixView != null) {
                String titleSuffix = item.getTitleSuffix();
                if (titleSuffix != null) {
                    topTextSuffixView.setText(titleSuffix);
                } else {
                    topTextSuffixView.setText(null);
                }
            }

            // The item's service is turned into a string with String.valueOf and looked up. The
            // result is used below for both the verified badge and the unread count rules.
            ConfigService configService = FlipboardManager.getInstance().findService(String.valueOf(item.getService()));

            FLMediaView verifiedImageView = rowHolder.verifiedImage;
            if (verifiedImageView != null) {
                // The verified badge needs the item to be verified and to name a service. The
                // image comes from that service, or its default.
                if (item.isVerified() && item.getService() != null) {
                    ImageLoader.with(inflater.getContext()).load(configService.getVerifiedImageURLOrDefault()).into(verifiedImageView);
                    verifiedImageView.setVisibility(View.VISIBLE);
                } else {
                    verifiedImageView.setVisibility(View.GONE);
                }
            }

            FLTextView2 unreadCountView = rowHolder.unreadCount;
            // Unread counts appear only for services that support them and only when the count is
            // positive.
            if (configService.supportsUnreadCounts) {
                if (item.getUnreadCount() > 0) {
                    // Large counts are capped in the label. For example, 1500 shows "999+" and 42
                    // shows "42".
                    String countText = item.getUnreadCount() >= 1000 ? "999+" : Integer.toString(item.getUnreadCount());
                    unreadCountView.setText(countText);

                    unreadCountView.setVisibility(View.VISIBLE);
                } else {
                    unreadCountView.setVisibility(View.GONE);
                }
            } else {
                unreadCountView.setVisibility(View.GONE);
            }

            // This runs last, so hideImageURL overrides any icon visibility set above.
            if (item.hideImageURL()) {
                iconView.setVisibility(View.GONE);
            }
        }

        // Applies to every row type. INVISIBLE keeps the row's space, and VISIBLE must be set
        // again because the view may be recycled from an invisible item.
        if (item.isInvisible()) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Returns the formatted magazine byline when the section has no brick or its brick allows an
     * author, and an author display name exists. Otherwise it returns an empty string, which also
     * clears the text on a recycled view.
     */
    private String getSectionByline(ConfigSection section) {
        if (section.brick == null || section.brick.showAuthor) {
            if (section.author != null && section.author.authorDisplayName != null) {
                return Format.format(activity.getResources().getString(Resources2.StringRes.toc_magazine_byline), section.author.authorDisplayName);
            }
        }

        return "";
    }

    /**
     * Like getSectionByline, but driven by the brick's own showAuthor flag and the author of the
     * brick's section. It returns an empty string when the flag is off or any link in that chain
     * is null.
     */
    private String getBrickByline(ConfigBrick brick) {
        boolean showAuthor = brick.showAuthor;
        if (showAuthor) {
            if (brick.section != null && brick.section.author != null && brick.section.author.authorDisplayName != null)
                return Format.format(activity.getResources().getString(Resources2.StringRes.toc_magazine_byline),
                    brick.section.author.authorDisplayName);
        }
        return "";
    }

    /**
     * Returns the section title unless the section's brick turns titles off. In that case it
     * returns an empty string.
     */
    private static String getSectionTitle(ConfigSection section) {
        if (section.brick == null || section.brick.showTitle) {
            return section.title;
        }
        return "";
    }

    /**
     * Returns the brick section's title when showTitle is set and the brick has a section.
     * Otherwise it returns an empty string.
     */
    private static String getBrickTitle(ConfigBrick brick) {
        if (brick.showTitle) {
            if (brick.section != null)
                return brick.section.title;
        }
        return "";
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Appends at most one loading row to the end of the list. Calls made while a loading row is
     * already showing do nothing.
     */
    public void showLoading() {
        checkUiThread();
        if (loadingItem == null) {
            loadingItem = new SectionListItem();
            loadingItem.setTitle(activity.getString(Resources2.StringRes.loading));

            // The item is added to the shared list, so the caller's list also gains the loading
            // row.
            this.items.add(loadingItem);
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the loading row added by showLoading and forgets it. Calls made when no loading row
     * is showing do nothing.
     */
    public void hideLoading() {
        checkUiThread();
        if (loadingItem != null) {
            this.items.remove(loadingItem);
            loadingItem = null;
            notifyDataSetChanged();
        }
    }

    /**
     * Headers, the loading row and any out-of-range position cannot be selected. All other rows
     * can.
     */
    @Override
    public boolean isEnabled(int position) {
        if (position >= this.items.size() || this.items.isEmpty()) {
            return false;
        }

        ContentDrawerListItem item = this.items.get(position);
        // The loading row is matched by reference, not by item type.
        if (item == loadingItem) {
            return false;
        }

        // Section headers are not selectable.
        if (item.getItemType() == 1) {
            return false;
        }

        // Search result headers are not selectable either.
        if (item.getItemType() == 12) {
            return false;
        }

        return true;
    }

    /**
     * Appends one item to the shared list and refreshes. It must be called on the UI thread.
     */
    public void addItem(ContentDrawerListItem item) {
        checkUiThread();
        this.items.add(item);
        this.notifyDataSetChanged();
    }

    /**
     * Replaces the contents of the held list rather than the reference, so the list first given to
     * the constructor is the one that changes. Because clear runs before addAll, passing that same
     * list object in leaves the adapter empty.
     */
    public void setItems(List<ContentDrawerListItem> items) {
        checkUiThread();

        if (items != null) {
            // The folder filter returns a new list, so the caller's argument is not changed.
            if (showFoldersOnly) {
                items = filterFolders(items);
            }

            this.items.clear();
            this.items.addAll(items);
            // The old carousel card no longer belongs to the new data. It is set again the next
            // time a carousel row is drawn.
            carouselView = null;

            notifyDataSetChanged();
        } else {
            // A null list is logged and ignored, so the current rows stay.
            Log.MAIN.warn("Tried to setItems to a null list in content drawer, ignoring");
        }
    }

    /**
     * Throws a RuntimeException when called from any thread other than the main looper's. This
     * guards the list changes and notifyDataSetChanged calls.
     */
    private static void checkUiThread() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("Only the UI thread is allowed to do this");
        }
    }

	/**
	 * Returns a new list with only the ConfigFolder items whose remoteid is non-null, in their
	 * original order. For example, [header, folder with id, folder with null id] gives [folder
	 * with id]. An empty input gives an empty list.
	 */
	private static List<ContentDrawerListItem> filterFolders(List<ContentDrawerListItem> items) {
		List<ContentDrawerListItem> result = new ArrayList<ContentDrawerListItem>(items);
		List<ContentDrawerListItem> found = new ArrayList<ContentDrawerListItem>();
		for (ContentDrawerListItem item: result) {
		if (item instanceof ConfigFolder) {
				if (((ConfigFolder) item).remoteid != null) {
					found.add(item);
				}
			}
		}
		return found;
	}
}
