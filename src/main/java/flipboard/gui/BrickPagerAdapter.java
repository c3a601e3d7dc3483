package flipboard.gui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.RelativeLayout;

import flipboard.resources.Resources2.Dimen;
import flipboard.resources.Resources2.Drawable;
import flipboard.resources.Resources2.Id;
import flipboard.resources.Resources2.Layout2;
import flipboard.model.ConfigSection;
import flipboard.service.FlipboardManager;
import flipboard.gui.section.SectionLauncher;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.RecycleBin;
import flipboard.util.ImageLoader;

import java.util.List;

public class BrickPagerAdapter extends PagerAdapter {
    Context context;
    /**
     * Holds pages that destroyItem removed, filed under BrickViewHolder.class, so instantiateItem
     * can reuse them.
     */
    private RecycleBin<Class> viewCache;
    private List<ConfigSection> sections;
    private LayoutInflater inflater;

    /**
     * Keeps a page's child views so that rebinding a recycled page skips the findViewById lookups.
     */
    static class BrickViewHolder {
        FLMediaView mediaView;
        FLStaticTextView titleView;
        FLStaticTextView authorView;
        View gradientView;

        public BrickViewHolder(View view) {
            this.mediaView = (FLMediaView) view.findViewById(Id.brickImage);
            this.titleView = (FLStaticTextView) view.findViewById(Id.brickTitle);
            this.authorView = (FLStaticTextView) view.findViewById(Id.brickAuthor);
            this.gradientView = view.findViewById(Id.brick_gradient);
        }
    }

    public BrickPagerAdapter(Context context, List<ConfigSection> sections) {
        this.context = context;
        this.sections = sections;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.viewCache = new RecycleBin(1, sections.size());
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Null when no destroyed page is waiting, which sends the code down the inflate branch.
        View retView = (View) viewCache.removeFromBin(BrickViewHolder.class, View.class);
        // 0 is the value of View.VISIBLE, used for the gradient whenever any text is shown.
        int gradientVisibility = 0;
        BrickViewHolder brickViewHolder;
        if (retView == null) {
            retView = inflater.inflate(Layout2.content_drawer_brick_item, container, false);
            brickViewHolder = new BrickViewHolder(retView);
            // Unit 2 is scaled pixels, so the sizes follow the user's font scale. All of this
            // styling runs only for newly inflated pages, and recycled pages already carry it.
            brickViewHolder.authorView.setTextSize(2, 16);
            brickViewHolder.titleView.setTextSize(2, 25);
            int brickPadding = context.getResources().getDimensionPixelSize(Dimen.content_drawer_brick_padding_top);
            int titlePadding = DisplayUtil.dpToPixels(context, 8.0F);
            MarginLayoutParams layoutParams = (RelativeLayout.LayoutParams) brickViewHolder.titleView.getLayoutParams();
            layoutParams.setMargins(brickPadding, titlePadding, brickPadding, 0);
            brickViewHolder.titleView.setLayoutParams(layoutParams);
            brickViewHolder.titleView.setTypeface(FlipboardManager.getInstance().getBoldSerif());
            // -1 is MATCH_PARENT, so the image fills the whole page.
            brickViewHolder.mediaView.getLayoutParams().width = -1;
            brickViewHolder.mediaView.getLayoutParams().height = -1;
            // The tag is how a recycled page finds its holder again in the else branch.
            retView.setTag(brickViewHolder);
        } else {
            brickViewHolder = (BrickViewHolder) retView.getTag();
        }
        final ConfigSection section = (ConfigSection) sections.get(position);
        brickViewHolder.authorView.setText(section.subhead);
        brickViewHolder.titleView.setText(section.getTitle());
        boolean textExists = section.brick.showAuthor || section.brick.showTitle;
        // The gradient shows only when author or title text is shown. A hidden author keeps its
        // space, since the title is laid out above it.
        brickViewHolder.authorView.setVisibility(section.brick.showAuthor ? View.VISIBLE : View.INVISIBLE);
        brickViewHolder.titleView.setVisibility(section.brick.showTitle ? View.VISIBLE : View.GONE);
        brickViewHolder.gradientView.setVisibility(textExists ? gradientVisibility : View.GONE);
        ImageLoader.with(context).load(section.brick.getImageURL()).crossFade().placeholder(Drawable.light_gray_box).into(brickViewHolder.mediaView);
        // A new listener replaces the old one on every bind, so a recycled page opens the section
        // it now shows rather than the one it showed before.
        brickViewHolder.mediaView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SectionLauncher.forContentDrawerItem(section).openSection(context, "spotlight", 1);
            }
        });
        brickViewHolder.mediaView.setTag(section);
        // The page must be attached here and the same view returned, because isViewFromObject
        // matches pages by identity.
        container.addView(retView);
        return retView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Parked before removal so the next instantiateItem can reuse it. No position is kept,
        // since any page can be bound to any section.
        viewCache.addToBin(BrickViewHolder.class, object);
        container.removeView((View) object);
    }
}
