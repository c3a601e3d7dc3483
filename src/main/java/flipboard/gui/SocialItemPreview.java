/*
 * Preview card that inflates its own layout in each constructor, looks up its image, title and
 * source views in onFinishInflate, and fills them from a feed item in bind, falling back to the
 * configured default magazine image when no usable image URL exists.
 */
package flipboard.gui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.ConfigAccessor;
import flipboard.util.ImageLoader;

public class SocialItemPreview extends FrameLayout {
    private FLMediaView image;
    private FLTextView titleView;
    private FLTextView sourceView;

    public SocialItemPreview(Context context) {
        super(context);
        inflateLayout();
    }

    public SocialItemPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public SocialItemPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout();
    }

    private void inflateLayout() {
        // Inflates with this view as parent, so the layout's views become children of this
        // FrameLayout.
        inflate(getContext(), R.layout.social_item_preview, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        image = (FLMediaView) findViewById(R.id.preview_image);
        titleView = (FLTextView) findViewById(R.id.preview_title);
        sourceView = (FLTextView) findViewById(R.id.preview_source);
    }

    public void bind(FeedItem item) {
        // A null item leaves the previous content in place.
        if (item == null) {
            return;
        }
        titleView.setText(item.getTitle());
        sourceView.setText(item.getSourceDomain());
        if (item.getAvailableImage() != null) {
            image.setVisibility(VISIBLE);
            // The best-fit URL is picked for this view's measured size; an empty result falls back
            // to the default magazine image, as does an item with no image at all.
            String bestFitUrl = item.getAvailableImage().getBestFitUrl(getMeasuredWidth(), getMeasuredHeight());
            if (TextUtils.isEmpty(bestFitUrl)) {
                bestFitUrl = ConfigAccessor.getConfig().getDefaultMagazineImageURLString();
            }
            ImageLoader.with(getContext()).load(bestFitUrl).into(image);
        } else {
            ImageLoader.with(getContext()).load(ConfigAccessor.getConfig().getDefaultMagazineImageURLString()).into(image);
        }
    }
}
