/*
 * A frame layout with a fixed aspect ratio that gets drawn into a share image. bindItem picks the
 * ratio from the item, and subscribers learn through readySubject when the view is ready.
 */
package flipboard.sharepackages;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import flipboard.gui.FixedAspectRatioFrameLayout;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;

import rx.Observable;
import rx.subjects.ReplaySubject;

public abstract class ShareImageLayout extends FixedAspectRatioFrameLayout {
    /**
     * Replays every emission, so a subscriber that arrives after an emission still receives it.
     */
    protected ReplaySubject<ShareImageLayout> readySubject = ReplaySubject.create();

    public ShareImageLayout(Context context) {
        super(context);
    }

    public ShareImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShareImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ShareImageLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * asObservable hides the subject, so callers can listen but cannot emit.
     */
    public Observable<ShareImageLayout> getReadyEvents() {
        return readySubject.asObservable();
    }

    /**
     * Flipmag items with a portrait hero image get a square ratio of 1.0. A landscape or missing
     * image, and every other item, get 1.66.
     */
    public void bindItem(Section section, FeedItem item, boolean messengerShare) {
        Image heroImage = item.getAvailableImage();
        if (item.isFlipmagItem()) {
            if (heroImage == null || heroImage.isLandscape()) {
                setAspectRatio(1.66f);
            } else {
                setAspectRatio(1.0f);
            }
        } else {
            setAspectRatio(1.66f);
        }
    }
}
