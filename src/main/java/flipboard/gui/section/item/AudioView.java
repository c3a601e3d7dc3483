/*
 * Shows a feed item as an audio card: title, a duration label, a host subtitle with an optional
 * service icon, and a blurred, darkened copy of the item image as the background. While the view
 * is attached to a window, a listener registered with the media playback bridge switches the play
 * overlay between play and pause icons. The overlay toggles playback only if setInverted(true,
 * ...) ran before bindItem, because bindItem attaches the click handler only when the inverted
 * flag is already set. The same flag turns off the height adjustment in onMeasure.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.SectionCoverUtils;
import flipboard.media.MediaPlaybackBridge;
import flipboard.model.AudioItem;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.ValidItemConverterKt;
import flipboard.resources.R;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.events.EmptySubscriber;
import flipboard.toolbox.events.LifecycleBindings;
import flipboard.util.ImageLoader;
import flipboard.util.RelativeTime;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import rx.functions.Func1;

public class AudioView extends LinearLayout implements FeedItemView {

    public FLMediaView mediaView;
    public ImageView playOverlay;
    FeedItem feedItem;
    Section section;
    private FLTextView titleView;
    private FLTextView durationView;
    private FLTextView subtitleView;
    private ImageView serviceIconView;
    private ItemActionBar actionBar;
    private LinearLayout contentContainer;

    private AudioItem<FeedItem> audioItem;
    private int defaultHeight;
    private boolean inverted = false;

    /**
     * The bridge passes the id of the item whose playback state changed and whether it is playing.
     * Any id other than this card's resets the overlay to the play icon, so only the matching card
     * shows pause.
     */
    private final Function2<String, Boolean, Unit> playStateListener = new Function2<String, Boolean, Unit>() {

        @Override
        public Unit invoke(String audioItemId, Boolean isPlaying) {
            // audioItem is null before bindItem or when the conversion yields null; in that case
            // the overlay always shows the play icon.
            boolean playingItemIsThis = audioItem != null && audioItem.getId().equals(audioItemId);
            playOverlay.setImageResource(playingItemIsThis && isPlaying ? R.drawable.audio_pause_button_inverted : R.drawable.audio_play_button_inverted);
            return null;
        }
    };

    public AudioView(Context context) {
        super(context);
    }

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = findViewById(R.id.item_title);
        durationView = findViewById(R.id.item_duration);
        subtitleView = findViewById(R.id.item_subtitle);
        serviceIconView = findViewById(R.id.item_service_icon);
        mediaView = findViewById(R.id.item_image);
        actionBar = findViewById(R.id.item_action_bar);
        playOverlay = findViewById(R.id.item_play_overlay);
        contentContainer = findViewById(R.id.content_container);
    }

    @Override
    public void bindItem(final Section section, final FeedItem feedItem) {
        this.section = section;
        this.feedItem = feedItem;
        // The cast assumes the converted item is an AudioItem. Its id is matched against playback
        // events, and the object itself is passed to play().
        this.audioItem = (AudioItem<FeedItem>) ValidItemConverterKt.toValidItem(feedItem);
        titleView.setText(feedItem.getTitle());

        CharSequence duration = RelativeTime.formatElapsedTime((int) feedItem.getDuration());
        // If the duration formats to "00:00", the label is hidden instead of showing a zero
        // length.
        if (!duration.toString().equals("00:00")) {
            durationView.setText(RelativeTime.formatElapsedTime((int) feedItem.getDuration()));
            durationView.setVisibility(VISIBLE);
        } else {
            durationView.setVisibility(GONE);
        }

        final Context context = getContext();
        // The solid background stays in place while the image loads, and also if blurring returns
        // null.
        setBackgroundColor(ContextCompat.getColor(context, R.color.true_black));
        Image image = feedItem.getAvailableImage();
        if (image != null) {
            // Once the image is in mediaView, its drawable is blurred on the computation scheduler
            // and delivered on the main thread. The lifecycle binding stops delivery after the
            // view is destroyed.
            ImageLoader
                    .with(context)
                    .load(image)
                    .loadInto(mediaView)
                    .observeOn(rx.schedulers.Schedulers.computation())
                    .map(new Func1<View, BitmapDrawable>() {
                        @Override
                        public BitmapDrawable call(View view) {
                            Drawable d = mediaView.getDrawable();
                            // The drawable is painted into a new ARGB bitmap at its intrinsic
                            // size, because blurBitmap works on a Bitmap rather than a Drawable.
                            Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                            d.draw(new Canvas(bitmap));
                            Bitmap blurredBitmap = SectionCoverUtils.blurBitmap(context, bitmap, 250);
                            // Stays null if blurring fails; onNext then skips it and the black
                            // background remains.
                            BitmapDrawable drawable = null;
                            if (blurredBitmap != null) {
                                drawable = new BitmapDrawable(getResources(), blurredBitmap);
                                drawable.setColorFilter(ContextCompat.getColor(context, R.color.image_foreground_darkening), PorterDuff.Mode.DARKEN);
                            }
                            return drawable;
                        }
                    })
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .compose(LifecycleBindings.bindUntilViewDestroy(this))
                    .subscribe(new EmptySubscriber<BitmapDrawable>() {
                        @Override
                        public void onNext(BitmapDrawable drawable) {
                            if (drawable != null) {
                                setBackground(drawable);
                            }
                        }
                    });
        }

        String hostDisplayName = SectionCoverUtils.getHostDisplayName(feedItem);
        if (hostDisplayName != null) {
            subtitleView.setText(hostDisplayName);
            subtitleView.setVisibility(VISIBLE);

            ConfigService configService = FlipboardManager.getInstance().getConfigServiceFromDomain(feedItem.getSourceDomain());
            // The icon is shown only when the domain resolves to a config service with exactly
            // this id. Any other service, or no match, hides it.
            if (configService != null && "soundcloud".equals(configService.id)) {
                serviceIconView.setVisibility(VISIBLE);
                ImageLoader.with(context).load(configService.getIcon()).into(serviceIconView);
            } else {
                serviceIconView.setVisibility(GONE);
            }

        } else {
            subtitleView.setVisibility(GONE);
        }

        // The action bar is always inverted because the card's background is either black or a
        // darkened image.
        actionBar.setInverted(true);
        actionBar.bind(section, feedItem);

        // If inverted is false here, no click handler is set on the overlay by this bind.
        if (inverted) {
            bindPlayClick();
        }
    }

    @Override
    public FeedItem getItem() {
        return feedItem;
    }

    public View getActionView(int buttonIndex) {
        // Only index 0 maps to an action-bar view; every other index returns null, so
        // setActionClickListener ignores it.
        switch (buttonIndex) {
        case 0:
            return actionBar.getActionView(buttonIndex);
        default:
            return null;
        }
    }

    @Override
    public void setActionClickListener(int buttonIndex, OnClickListener listener) {
        View view = getActionView(buttonIndex);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    @Override
    public boolean isCollapsible() {
        return true;
    }

    @Override
    public boolean setTopOffset(int topOffset) {
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FlipboardManager.getInstance().getMediaPlaybackBridge().addListener(playStateListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        FlipboardManager.getInstance().getMediaPlaybackBridge().removeListener(playStateListener);
        super.onDetachedFromWindow();
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * The stored flag takes effect at the next bindItem and measure pass. Top padding equals the
     * action bar height only when hasActionBar is true and the manager's report-bug flag is on;
     * otherwise it is zero.
     */
    public void setInverted(boolean inverted, boolean hasActionBar) {
        this.inverted = inverted;

        int paddingTop;
        if (hasActionBar && FlipboardManager.getInstance().getReportBugEnabled()) {
            paddingTop = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        } else {
            paddingTop = 0;
        }
        setPadding(0, paddingTop, 0, 0);
    }

    private void bindPlayClick() {
        playOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (audioItem != null) {
                    MediaPlaybackBridge playbackManager = FlipboardManager.getInstance().getMediaPlaybackBridge();
                    // Tapping the current item stops it; tapping any other item starts it within
                    // this card's section.
                    if (playbackManager.isCurrentItem(audioItem)) {
                        playbackManager.stop();
                    } else {
                        playbackManager.play(audioItem, section);
                    }
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!inverted) {
            // defaultHeight is computed once, from the available display height minus the padding
            // at that moment, and then cached. Later padding changes do not update it.
            if (defaultHeight == 0) {
                defaultHeight = DisplayUtil.getAvailableHeight(getContext()) - getPaddingTop() - getPaddingBottom();
            }
            int measured = contentContainer.getMeasuredHeight() + actionBar.getMeasuredHeight();
            float ratio = (float) measured / (float) defaultHeight;
            // Content that fills between 70% and 100% of the default height is stretched to the
            // full default height. With defaultHeight 1000, a measured 750 (ratio 0.75) becomes
            // 1000; 600 stays 600; 1100 stays 1100, because it exceeds the default.
            boolean mustExpand = measured <= defaultHeight && ratio >= 0.7d;
            if (mustExpand) {
                measured = defaultHeight;
            }
            setMeasuredDimension(getMeasuredWidth(), measured);
        }
    }
}
