/*
 * Runs a full-screen slideshow of cover stories: it gathers eligible image items from the user's
 * cover-stories section, shuffles them, and shows each with a one-second fade followed by a slow
 * zoom or pan. When no item qualifies, it cycles through three bundled drawables instead.
 * findViews must run before attaching, because it fetches the section that onAttachedToWindow
 * observes, and each END_UPDATE from that section rebuilds the list through resetStories. The host
 * drives playback through test(boolean): activating posts showNextItem, which adds an ImageView
 * and calls animateCover, and animateCover schedules the following showNextItem. Deactivating
 * removes the images and bumps chainGeneration so that any step already scheduled does nothing.
 */
package flipboard.gui.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView2;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.HttpUtil;
import flipboard.toolbox.Observer;
import flipboard.toolbox.events.EmptySubscriber;
import flipboard.toolbox.listeners.Predicate;
import flipboard.util.ImageLoader;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

public class CoverPage extends RelativeLayout implements Predicate, Observer<Section, Section.Message, Object> {
    static final Log logger = Log.getLog("cover");

    private Section section;

    /**
     * Fallback images, used in turn by showNextItem only when items is empty.
     */
    private static final int[] coverImageIds = {
            R.drawable.cover_beanhollow, R.drawable.cover_ggbridge, R.drawable.cover_whitesands
    };
    /**
     * Eligible leaf items in shuffled order, rebuilt by resetStories and filled from
     * collectAuthors.
     */
    private final List<FeedItem> items = new ArrayList<FeedItem>();

    /**
     * True while no show chain is running; the delayed runnable in animateCover continues only
     * while this is false.
     */
    boolean paused;
    /**
     * Counts calls to showNextItem that got past its guard; it is used only in log output.
     */
    private int shownCount;
    private FLStaticTextView title;

    /**
     * Position in items, or in coverImageIds when items is empty; showNextItem advances it before
     * each use.
     */
    private int currentIndex;
    private FeedItem currentItem;
    /**
     * Motion chosen for the previous image, read by animateCover so that a zoom is never followed
     * by another zoom.
     */
    private AnimationType animationType;

    /**
     * Flipped after every pan so that pans alternate direction; null at start counts as not
     * OPPOSITE.
     */
    private TranslationDirection translationDirection;

    private TimerTask pageTimer;

    /**
     * Incremented on deactivation, and compared by each scheduled next-item runnable against the
     * value it captured, so that stale chains stop.
     */
    private int chainGeneration;

    private FLTextView2 authorName;
    private FLTextView2 itemReason;
    private FLTextView2 itemHost;
    private FLTextView2 sourceNames;

    ViewGroup imageContainer;
    private ImageView authorAvatar;
    private View itemDetails;
    private boolean active = false;

    enum TranslationDirection {
        NORMAL, OPPOSITE
    }

    enum AnimationType {
        ZOOM, TRANSLATE_X, TRANSLATE_Y
    }

    public CoverPage(Context context) {
        super(context);
    }

    public CoverPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run before the view is attached, since onAttachedToWindow and resetStories dereference
     * section. Starting paused lets the first activation in test start the chain.
     */
    public void findViews() {
        paused = true;
        section = FlipboardManager.getInstance().getUser().getCoverStoriesSection();
        imageContainer = (ViewGroup) findViewById(R.id.image_container);
        itemDetails = findViewById(R.id.item_details);
        title = (FLStaticTextView) findViewById(R.id.title);
        authorAvatar = (ImageView) findViewById(R.id.author_avatar);
        authorName = (FLTextView2) findViewById(R.id.author_name);
        itemReason = (FLTextView2) findViewById(R.id.item_reason);
        itemHost = (FLTextView2) findViewById(R.id.item_host);
        sourceNames = (FLTextView2) findViewById(R.id.source_names);
        ImageView logo = (ImageView) findViewById(R.id.logo);
    }

    @Override
    public void onChanged(Section section, Section.Message message, Object argument) {
        if (message == Section.Message.END_UPDATE) {
            FlipboardManager.getInstance().post((new Runnable() {

                @Override
                public void run() {
                    resetStories();
                }
            }));
        }

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        section.addObserver(this);
        resetStories();
    }

    @Override
    public boolean test(boolean newActive) {
        logger.d("onPageOffsetChange active=%s, paused=%s", newActive, paused);
        if (!newActive) {
            if (pageTimer != null) {
                pageTimer.cancel();
                pageTimer = null;
            }
            int childCount = imageContainer.getChildCount();
            // Post-decrement visits the indices childCount-1 down to 0.
            while ((childCount--) > 0) {
                imageContainer.getChildAt(childCount).clearAnimation();
            }
            if (imageContainer.getChildCount() > 0) {
                imageContainer.removeAllViews();
            }

            paused = true;
            chainGeneration++;
        } else {
            if (paused) {
                // Posted so that it runs after active is assigned below; showNextItem bails out
                // while active is still false.
                post(new Runnable() {
                    @Override
                    public void run() {
                        showNextItem();
                    }
                });
            }
        }

        active = newActive;
        return newActive;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        section.removeObserver(this);
    }

    /**
     * Rebuilds items and the source-name text from the section's current items. currentIndex
     * resets to 0, but showNextItem increments before reading, so with three items the first one
     * shown is at index 1.
     */
    void resetStories() {
        items.clear();
        HashSet<String> allAuthors = new HashSet<String>();
        section.ensureItemsLoaded();
        for (FeedItem item : section.getItems()) {
            collectAuthors(item, allAuthors);
        }

        currentIndex = 0;
        Collections.shuffle(items);
        List<String> sampleAuthorNames = new ArrayList<String>(allAuthors);
        Collections.shuffle(sampleAuthorNames);
        if (sourceNames != null) {
            StringBuilder builder = new StringBuilder();
            // At most four names, one per line. With six distinct authors, four shuffled names are
            // shown plus a final line from cover_stories_provenance_and_more.
            int count = Math.min(4, sampleAuthorNames.size());
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    builder.append('\n');
                }
                builder.append(sampleAuthorNames.get(i));
            }
            if (sampleAuthorNames.size() > 4) {
                builder.append('\n');
                builder.append(getResources().getString(R.string.cover_stories_provenance_and_more));
            }
            sourceNames.setText(builder);
        }

        logger.d("resetCoverStories %,d items", items.size());
    }

    /**
     * Recurses into groups and albums so that only leaf items are tested and collected. Images are
     * prefetched for eligible items only, but every leaf's primary author name is added,
     * uppercased, whether or not the item qualifies. The set removes duplicate names.
     */
    private void collectAuthors(FeedItem item, Set<String> sampleAuthorNames) {
        if (item.isGroup() || item.isAlbum()) {
            for (FeedItem i : item.getItems()) {
                collectAuthors(i, sampleAuthorNames);
            }
        } else {
            if (isCoverEligible(item)) {
                items.add(item);
                // Prefetch is sized to the full screen, matching how large the cover image is
                // drawn.
                String url = item.getBestUrl(FlipboardManager.getInstance().getScreenWidthPixels(), FlipboardManager.getInstance().getScreenHeightPixels());
                if (url != null) {
                    ImageLoader.with(getContext()).loadUrl(url).prefetch();
                }

                String authorUrl = item.getAuthorImage() != null ? item.getAuthorImage().getImage() : null;
                if (authorUrl != null) {
                    ImageLoader.with(getContext()).loadUrl(authorUrl).prefetch();
                }
            }

            FeedItem primary = item.getPrimaryItem();
            if (primary.getAuthorDisplayName() != null) {
                sampleAuthorNames.add(primary.getAuthorDisplayName().toUpperCase());
            }

        }
    }

    /**
     * Shows one item and, through animateCover, schedules the next. If the page is inactive or not
     * laid out yet, it marks itself paused and stops, so a later activation restarts it.
     */
    void showNextItem() {
        logger.d("nextItem count=%d, offset=%d, paused=%s", shownCount, paused);
        if (!active || getWidth() <= 0 || getHeight() <= 0) {
            paused = true;
            return;
        }

        paused = false;
        shownCount++;
        final Context context = getContext();
        if (items.size() == 0) {
            // The modulo keeps the index within the three fallback drawables; the item text is
            // blanked and the details panel is hidden.
            currentIndex = (currentIndex + 1) % coverImageIds.length;
            currentItem = null;
            final ImageView imageView = new ImageView(context);
            imageView.setVisibility(View.INVISIBLE);
            BitmapDrawable drawable = (BitmapDrawable) ContextCompat.getDrawable(context, coverImageIds[currentIndex]);
            imageView.setImageDrawable(drawable);
            imageContainer.addView(imageView);
            title.setText("");
            itemDetails.setVisibility(INVISIBLE);
            animateCover(imageView, drawable.getBitmap(), null);
        } else {
            currentIndex = (currentIndex + 1) % items.size();
            currentItem = items.get(currentIndex);
            logger.d("index=%d, count=%d, current=%s", currentIndex, shownCount, currentItem);
            final ImageView imageView = new ImageView(context);
            imageView.setVisibility(View.INVISIBLE);
            // The new view is added invisible and on top. animateCover makes it visible, and it
            // removes the older views once its fade ends.
            imageContainer.addView(imageView);

            // zoom to 1.25 times the screen width or height (corresponding to the image aspect ratio)
            final Image image = currentItem.getAvailableImage();
            // Only landscape images with known dimensions get a zoom. For a 1080x1920 view and a
            // 2000x1000 image, maxWidth 1350 and maxHeight 2400 give xZoom 0.675 and yZoom 2.4, so
            // zoom is 0.675 and the bitmap is requested at 729x1296. Other images are requested at
            // the view's own size.
            float zoom = 1.0f;
            int maxWidth = getWidth() * 5 / 4;
            int maxHeight = getHeight() * 5 / 4;
            if (image.getOriginal_width() > 0 && image.getOriginal_height() > 0 && image.getOriginal_width() > image.getOriginal_height()) {
                float xZoom = (float) maxWidth / image.getOriginal_width();
                float yZoom = (float) maxHeight / image.getOriginal_height();
                zoom = Math.min(xZoom, yZoom);
            }
            ImageLoader.with(context).load(image).resize((int) (getWidth() * zoom), (int) (getHeight() * zoom)).subscribe(new EmptySubscriber<Bitmap>() {
                @Override
                public void onNext(Bitmap bitmap) {
                    // In debug mode the bitmap is dropped and animateCover never runs, so no next
                    // item is scheduled from this one.
                    if (FlipboardManager.debugMode) {
                        return;
                    }
                    imageView.setImageBitmap(bitmap);
                    animateCover(imageView, bitmap, image);
                }
            });

            String itemTitle = currentItem.getStrippedTitle();
            if (itemTitle != null) {
                title.setText(itemTitle);
            } else {
                title.setText("");
            }

            FeedItem primary = currentItem.getPrimaryItem();
            if (primary.getAuthorImage() != null) {
                if (primary.getAuthorImage().hasValidUrl()) {
                    ImageLoader.with(context).asAvatar().load(primary.getAuthorImage()).into(authorAvatar);
                }
            }
            authorName.setText(primary.getAuthorDisplayName());
            itemReason.setText(currentItem.getReason() != null ? currentItem.getReason().getText() : "");
            String sourceURL = currentItem.getSourceURL();
            if (sourceURL != null) {
                // Only the host of the source URL is shown, prefixed by a slash.
                sourceURL = HttpUtil.getHost(sourceURL);
            }
            itemHost.setText(sourceURL == null ? "" : "/ " + sourceURL);
            itemDetails.setVisibility(View.VISIBLE);
        }
        // The tag is the current item, or null for a fallback image.
        setTag(currentItem);
    }

    /**
     * Builds a fade-in followed by either a zoom or a pan, starts it on view, and schedules the
     * next showNextItem. image is null for fallback drawables, and in that case the zoom pivots at
     * the center.
     */
    void animateCover(final View view, Bitmap bitmap, final Image image) {
        AnimationSet animationSet = new AnimationSet(true);
        AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the fade finishes, every child except the newest, which is the last one
                // added, is stopped and removed.
                FlipboardManager.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        logger.d("fade STOP");
                        while (imageContainer.getChildCount() > 1) {
                            View view = imageContainer.getChildAt(0);
                            view.clearAnimation();
                            view.setVisibility(View.INVISIBLE);
                            imageContainer.removeView(view);
                        }
                    }
                });
            }
        });
        fade.setDuration(1000);
        animationSet.addAnimation(fade);

        float imageAspect = 0.0f;
        float width = (float) bitmap.getWidth();
        float height = (float) bitmap.getHeight();
        if (width > 0 && height > 0) {
            imageAspect = width / height;
        }

        int deviceWidth = imageContainer.getMeasuredWidth();
        int deviceHeight = imageContainer.getMeasuredHeight();
        // aspectDelta measures how far the image shape is from the container shape and decides
        // below between zoom and pan.
        float deviceAspect = ((float) deviceWidth) / deviceHeight;
        float aspectDelta = Math.abs(imageAspect - deviceAspect);
        float scaleOut = 1.0f;

        long duration;
        Animation scaleAnimation;

        // scaleOut is the ratio of the container's aspect to the image's aspect, or its inverse,
        // whichever is at least 1. For a 1080x1920 container and a 1000x500 bitmap, the else
        // branch gives (1920/500)*(1000/1080), about 3.56; a bitmap with the container's shape
        // gives 1.0.
        if (deviceAspect > imageAspect) {
            scaleOut = (float) imageContainer.getWidth() / width;
            scaleOut = scaleOut * height / (float) imageContainer.getHeight();
        } else {
            scaleOut = (float) imageContainer.getHeight() / height;
            scaleOut = scaleOut * width / (float) imageContainer.getWidth();
        }

        // a zoom is never followed by another zoom
        if (animationType != AnimationType.ZOOM && (aspectDelta < 0.2 || (aspectDelta < 1.0f && Math.random() > 0.2))) {
            duration = FlipboardManager.getInstance().useShortAnimations() ? 5000 : 7000;
            // Extra scale falls in [0.25, 0.75) and is randomly applied as zooming in or out from
            // scaleOut.
            float scaleFactor = (float) (0.25 + Math.random() / 2.0);
            float pivotX = 0.5f;
            float pivotY = 0.5f;
            if (image != null) {
                PointF focus = image.getFocus();
                if (focus != null) {
                    pivotX = focus.x;
                    pivotY = focus.y;
                }
            }
            if (Math.random() > 0.5) {
                scaleAnimation = new ScaleAnimation(scaleOut, scaleOut + scaleFactor, scaleOut, scaleOut + scaleFactor, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
            } else {
                scaleAnimation = new ScaleAnimation(scaleOut + scaleFactor, scaleOut, scaleOut + scaleFactor, scaleOut, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
            }
            animationType = AnimationType.ZOOM;
        } else {
            TranslateAnimation imageMoveAnimation;
            duration = FlipboardManager.getInstance().useShortAnimations() ? 5500 : 9000;
            // Wider-than-container images pan horizontally and others pan vertically. Each pan
            // moves between 0 and scaleOut-1 of the view's own size, in the direction opposite to
            // the previous pan. In the 3.56 example the offset is about 2.56 widths.
            if (imageAspect > deviceAspect) {
                if (translationDirection == TranslationDirection.OPPOSITE) {
                    imageMoveAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, scaleOut - 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                    translationDirection = TranslationDirection.NORMAL;
                } else {
                    imageMoveAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, scaleOut - 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                    translationDirection = TranslationDirection.OPPOSITE;
                }
                // A constant scale at scaleOut, pivoted on the right edge (or on the bottom edge
                // for vertical pans), is added to the set directly. The translate then takes its
                // place in scaleAnimation, so the shared code below gives the pan its duration and
                // delay.
                scaleAnimation = new ScaleAnimation(scaleOut, scaleOut, scaleOut, scaleOut, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f);
                animationType = AnimationType.TRANSLATE_X;
            } else {
                if (translationDirection == TranslationDirection.OPPOSITE) {
                    imageMoveAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, scaleOut - 1);
                    translationDirection = TranslationDirection.NORMAL;
                } else {
                    imageMoveAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, scaleOut - 1, Animation.RELATIVE_TO_SELF, 0);
                    translationDirection = TranslationDirection.OPPOSITE;
                }
                scaleAnimation = new ScaleAnimation(scaleOut, scaleOut, scaleOut, scaleOut, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
                animationType = AnimationType.TRANSLATE_Y;
            }
            imageMoveAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            scaleAnimation.setFillBefore(true);
            scaleAnimation.setFillAfter(true);
            animationSet.addAnimation(scaleAnimation);
            scaleAnimation = imageMoveAnimation;
        }

        scaleAnimation.setDuration(duration);
        // Motion begins only after the 1000 ms fade.
        scaleAnimation.setStartOffset(fade.getDuration());
        scaleAnimation.setFillBefore(true);
        scaleAnimation.setFillAfter(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.setFillAfter(true);
        animationSet.setFillBefore(true);
        view.startAnimation(animationSet);
        view.setVisibility(View.VISIBLE);
        // the next item starts shortly before the current animation ends
        long totalAnimDuration = fade.getDuration() + duration - 200;
        // Captured so that a deactivation in between, which increments chainGeneration, makes this
        // runnable do nothing.
        final int generation = chainGeneration;
        FlipboardManager.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!paused && generation == chainGeneration) {
                    showNextItem();
                }
            }
        }, totalAnimDuration);

    }

    /**
     * Rejects hidden, NSFW and cover-disallowed items, items whose original width or height is
     * under 350, and items without an image that can be shown full-bleed.
     */
    private boolean isCoverEligible(FeedItem item) {
        if (item.getHideOnCover()) {
            return false;
        }
        if (item.getNsfw() > 0) {
            return false;
        }
        if (!item.canShowOnCover()) {
            return false;
        }

        Image image = item.getAvailableImage();
        if (item.getOriginalWidth() < 350 || item.getOriginalHeight() < 350) {
            return false;
        }

        if (image == null) {
            return false;
        }

        if (!image.canShowFullBleed()) {
            return false;
        }
        return true;
    }

    /**
     * Null before the first item is shown and while fallback images are displayed.
     */
    public FeedItem getCurrent() {
        return currentItem;
    }

    public Section getSection() {
        return section;
    }
}
