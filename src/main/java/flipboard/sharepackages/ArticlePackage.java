/*
 * Builds a shareable picture of an article from its title, its publisher, an optional logo and,
 * for flipmag items with an image, a darkened background image with attribution under a gradient.
 * bindItem fills the views and then either loads the background or falls back to a plain gray
 * placeholder. Both paths end in refreshLayout, which emits this view on readySubject and
 * completes it so subscribers learn the view is ready.
 */
package flipboard.sharepackages;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.SectionCoverUtils;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.toolbox.events.EmptySubscriber;
import flipboard.util.ImageLoader;

public final class ArticlePackage extends ShareImageLayout {

    protected FLMediaView backgroundImage;
    private ImageView logoView;
    private LinearLayout textContainer;
    private FLTextView titleView;
    private FLTextView publisherView;
    private FLTextView attributionView;

    public ArticlePackage(Context context) {
        super(context);
    }

    public ArticlePackage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticlePackage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ArticlePackage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Views are looked up once after inflation, and bindItem relies on them being found.
        backgroundImage = (FLMediaView) findViewById(R.id.share_package_article_background_image);
        logoView = (ImageView) findViewById(R.id.share_package_article_flipboard_logo);
        textContainer = (LinearLayout) findViewById(R.id.share_package_article_text_container);
        titleView = (FLTextView) findViewById(R.id.share_package_article_title);
        publisherView = (FLTextView) findViewById(R.id.share_package_article_publisher);
        attributionView = (FLTextView) findViewById(R.id.share_package_article_image_attribution);
    }

    void refreshLayout() {
        // Completing right after the single emission reports readiness once. With an Rx subject, a
        // later onNext after completion is ignored.
        readySubject.onNext(this);
        readySubject.onCompleted();
    }

    @Override
    public void bindItem(Section section, FeedItem item, boolean showLogo) {
        super.bindItem(section, item, showLogo);

        titleView.setText(item.getTitle());
        String publisherString = SectionCoverUtils.getHostDisplayName(item);
        // Without a host name the publisher line is hidden rather than left empty.
        if (publisherString != null) {
            publisherView.setText(publisherString);
        } else {
            publisherView.setVisibility(View.GONE);
        }
        if (!showLogo) {
            logoView.setVisibility(View.GONE);
        }

        Image image = item.getAvailableImage();
        // Both an image and the flipmag check are needed; anything else gets the gray placeholder.
        if (image != null && item.isFlipmagItem()) {
            int base = ContextCompat.getColor(getContext(), R.color.gradient_base);
            textContainer.setBackground(SectionCoverUtils.getGradientBackground(base, 8, 80));

            // Width is fixed at 500 px and height follows aspectRatio. An aspectRatio of 2.0 gives
            // 500 x 250, and 1.5 gives 333.33, which is truncated to 333.
            ImageLoader.with(getContext()).load(image).resize(500, (int) (500.0F / aspectRatio)).into(new EmptySubscriber<Bitmap>() {
                @Override
                public void onError(Throwable e) {
                    showPlaceholder();
                }

                @Override
                public void onNext(final Bitmap backgroudImageBitmap) {
                    backgroundImage.setBitmap(backgroudImageBitmap);
                    // Measures with unspecified specs so the view takes its content size. It then
                    // lays itself out at the origin with that size before reporting ready.
                    ArticlePackage.this.measure(
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    ArticlePackage.this.layout(0, 0,
                            ArticlePackage.this.getMeasuredWidth(),
                            ArticlePackage.this.getMeasuredHeight());
                    refreshLayout();
                }
            });
            // Set while the load is still running; showPlaceholder clears it again if the load
            // fails.
            backgroundImage.setForeground(ContextCompat.getDrawable(getContext(), R.color.image_foreground_darkening));

            if (image.getAttribution() != null) {
                attributionView.setText(image.getAttribution());
            } else {
                attributionView.setVisibility(View.GONE);
            }
        } else {
            showPlaceholder();
        }
    }

    void showPlaceholder() {
        // With no background picture the darkening layer is removed, and the text switches to dark
        // colors on gray. The attribution is hidden since no credited image is shown.
        backgroundImage.setForeground(null);
        backgroundImage.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray_share_package));
        titleView.setTextColor(Color.BLACK);
        publisherView.setTextColor(ContextCompat.getColor(getContext(), R.color.topic_tag_text));
        attributionView.setVisibility(View.GONE);
        refreshLayout();
    }
}
