/*
 * Shows an image scaled so its height matches the view's height, and slides it horizontally by
 * changing the inner ImageView's translationX. The translation stays between 0 and panLimit, a
 * negative value that onMeasure recomputes from the drawable's intrinsic size. panBy moves the
 * image by touch deltas and clamps it to that range. animatePanToEnd animates to panLimit over a
 * time proportional to the distance left, and both update atEdge. setImage loads a bitmap
 * asynchronously and then requests a layout so that the scale and panLimit are recomputed.
 */
package flipboard.gui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import flipboard.model.Image;
import flipboard.resources.Resources2;
import flipboard.toolbox.events.EmptySubscriber;
import flipboard.util.ImageLoader;
import rx.Subscription;

/**
 * Displays an image scaled to the view's height and pans it horizontally.
 */
public class PanningImageView extends MarginViewGroup {
    ImageView imageView;
    /**
     * Time for a pan across the whole range from 0 to panLimit; shorter pans take a proportional
     * share of it.
     */
    int animationDuration;
    float panLimit; // Minimum translationX of imageView
    boolean atEdge = false; // true once the image has been panned to its end
    String currentUrl = "";
    private Subscription loadSubscription;

    public PanningImageView(Context context) {
        super(context);
        initView(context, null);
    }

    public PanningImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public PanningImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PanningImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        imageView = new ImageView(context);
        // A top-left pivot keeps the scaled image anchored at the left edge, so translationX 0
        // shows its start and panLimit shows its end.
        imageView.setPivotX(0);
        imageView.setPivotY(0);
        addView(imageView);
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, Resources2.Styleable.PanningImageView);
            Drawable d = a.getDrawable(Resources2.Styleable.PanningImageView_android_src);
            // The duration defaults to 0, which makes animated pans jump straight to the end.
            int duration = a.getInt(Resources2.Styleable.PanningImageView_android_duration, 0);
            boolean useHardwareLayer = a.getBoolean(Resources2.Styleable.PanningImageView_useHardwareLayer, false);
            a.recycle();
            setDrawableAndDuration(d, duration);
            if (useHardwareLayer) {
                imageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }
    }

    private void setDrawableAndDuration(Drawable drawable, int duration) {
        animationDuration = duration;
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
        }
    }

    public void setImage(final Image image) {
        // Repeated calls for the same URL, ignoring case, are ignored; the URL is recorded only on
        // completion, so a load that fails can be retried with the same image.
        if (image != null && !currentUrl.equalsIgnoreCase(image.getLargestAvailableUrl())) {
            if (loadSubscription != null) {
                // Cancels a pending earlier load so that it can't replace the newer image when it
                // finishes.
                loadSubscription.unsubscribe();
            }
            loadSubscription = ImageLoader.with(getContext()).load(image).observeBitmap().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new EmptySubscriber<Bitmap>() {
                @Override
                public void onNext(Bitmap bitmap) {
                    imageView.setImageBitmap(bitmap);
                }

                @Override
                public void onCompleted() {
                    currentUrl = image.getLargestAvailableUrl();
                    // A new bitmap changes the drawable's intrinsic size, so a layout is needed to
                    // recompute the scale and panLimit.
                    requestLayout();
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = imageView.getDrawable();
        int w, h;

        // The view always takes the full sizes of the specs it is given, whatever the mode.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
        if (d == null) {
            w = getMeasuredWidth();
            h = getMeasuredHeight();
        } else {
            w = d.getIntrinsicWidth();
            h = d.getIntrinsicHeight();
        }
        // The ImageView is measured at the drawable's natural size, or at the view's size when
        // there is no drawable, and is then scaled visually instead of being resized.
        imageView.measure(View.MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

        float scale = (float) getMeasuredHeight() / imageView.getMeasuredHeight();
        imageView.setScaleX(scale);
        imageView.setScaleY(scale);
        // Example: a 400x300 view with a 1200x600 drawable gives a scale of 0.5, a scaled width of
        // 600, and panLimit -(600-400) = -200.
        panLimit = -(imageView.getMeasuredWidth() * scale - getMeasuredWidth());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        imageView.layout(0, 0, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
    }

    public void animatePanToEnd() {
        if (!atEdge && imageView.getDrawable() != null) {
            // Posted, so the translation and panLimit are read on a later UI-thread pass rather
            // than at the time of the call.
            post(new Runnable() {
                @Override
                public void run() {
                    float currentX = imageView.getTranslationX();
                    // The time is scaled by the fraction of the distance left, e.g. 2000ms,
                    // panLimit -200 and currentX -50 give 2000*(-150)/(-200) = 1500ms.
                    long duration = (long)(animationDuration * (panLimit - currentX) / panLimit);
                    imageView.animate()
                            .translationX(panLimit)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .setDuration(duration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Sets atEdge only if the end was actually reached, so an
                                    // animation stopped early, for example by cancelPan, leaves it
                                    // unset.
                                    if (imageView.getTranslationX() == panLimit) {
                                        atEdge = true;
                                    }
                                }
                            });
                }
            });
        }
    }

    public void cancelPan() {
        imageView.animate().cancel();
    }

    /**
     * pan the image
     * @param xDiff any difference in the x coordinate from what it was before
     */
    public void panBy(int xDiff) {
        // A positive xDiff moves the image left toward panLimit, e.g. x -150 with xDiff 80 gives
        // -230, which is clamped to -200 with atEdge set. A negative or zero xDiff moves it back
        // toward 0 only while x is below 0.
        float x = imageView.getTranslationX();
        float future = x - xDiff;
        if (xDiff > 0) {
            if (x > panLimit) {
                if (future < panLimit) {
                    imageView.setTranslationX(panLimit);
                    atEdge = true;
                } else {
                    imageView.setTranslationX(future);
                    atEdge = false;
                }
            } else {
                atEdge = true;
            }
        } else if (x < 0) {
            if (future > 0) {
                imageView.setTranslationX(0);
            } else {
                imageView.setTranslationX(future);
            }
            atEdge = false;
        }
    }
}
