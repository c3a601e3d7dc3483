/*
 * Video detail card inflated from layout. onFinishInflate looks up the image, title, source and
 * play-button children. setItem, which must come after inflation, loads the item's image and fills
 * the title and host name. It stores the item as the tag of the image and play button and sets up
 * the detail bottom bar.
 */
package flipboard.gui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import flipboard.activities.DetailActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView2;
import flipboard.gui.section.SectionCoverUtils;
import flipboard.model.FeedItem;
import flipboard.resources.Resources2;
import flipboard.util.ImageLoader;

public class VideoDetailView extends RelativeLayout {

    private FLMediaView imageView;
    private FLTextView2 titleView;
    private FLTextView2 sourceView;
    private View playButton;
    private String title;
    public VideoDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItem(FeedItem item) {
        // The title becomes null when the item or its title is null, and setText then clears the
        // title view.
        title = item != null && item.getTitle() != null ? item.getTitle() : null;
        ImageLoader.with(getContext()).loadImage(item.getAvailableImage()).intoMediaView(imageView);
        titleView.setText(title);
        // The same item is stored as the tag on both the image and the play button, where getTag
        // returns it.
        imageView.setTag(item);
        playButton.setTag(item);
        sourceView.setText(SectionCoverUtils.getHostDisplayName(item));
        // The context must be a DetailActivity, or the cast throws.
        DetailActivity.setupBottomBar(this, item, (DetailActivity) getContext());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imageView = (FLMediaView) findViewById(Resources2.Id.image);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        titleView = (FLTextView2) findViewById(Resources2.Id.title);
        sourceView = (FLTextView2) findViewById(Resources2.Id.source);
        playButton = findViewById(Resources2.Id.video_play_button);
    }
}
