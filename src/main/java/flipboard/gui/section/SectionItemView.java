/*
 * Base for section item views that show a title, media and like, comment and share buttons for a
 * feed item. Subclasses assign item, the child views and inverted; refreshButtons rebinds the
 * buttons and title colour only on the first bind or when the like state, presence of likes or
 * inversion changed. While attached, the view observes the original of feedItem's primary item,
 * and commentary changes reach bindCommentary on the UI thread.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.resources.Resources2;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import java.util.List;

public abstract class SectionItemView extends ViewGroup implements AttributionView, FeedItem.CommentaryChangedObserver {
    /**
     * Field initialisers run after the super constructor, so getResources is usable here.
     */
    protected final int itemSpace = getResources().getDimensionPixelSize(Resources2.Dimen.item_space);
    protected final int serviceIconMarginRight = getResources().getDimensionPixelSize(Resources2.Dimen.service_icon_margin_right);

    public SectionItemView(Context context) {
        super(context);
    }

    public SectionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected Section section;
    protected boolean inverted;
    protected FeedItem feedItem;
    protected FeedItem item;
    protected FLTextView titleText;
    protected ImageView icon;
    protected FLMediaView mediaView;
    protected AttributionButtonWithText likeButton;
    protected AttributionButtonWithText commentButton;
    protected AttributionButtonWithText shareButton;
    protected List<View> extraViews;
    protected boolean bound;
    private boolean liked;
    private boolean hadLikes;
    private boolean lastInverted;
    protected FlipboardActivity activity;

    /**
     * Lays views left to right from left, each centred vertically in a row as tall as the tallest;
     * e.g. heights 40 and 24 put the shorter at top + 20 - 12 = top + 8. GONE views are skipped
     * but still count toward the height, which is returned so callers can stack rows.
     */
    protected int layoutRow(int left, int top, List<View> views) {
        int height = 0;
        for (View view : views) {
            height = Math.max(height, view.getMeasuredHeight());
        }

        for (View view : views) {
            if (view.getVisibility() != GONE) {
                int titleViewTop = top + height / 2 - view.getMeasuredHeight() / 2;
                int right = left + view.getMeasuredWidth();
                view.layout(left, titleViewTop, right, titleViewTop + view.getMeasuredHeight());
                left = right + serviceIconMarginRight;
            }
        }
        return height;
    }

    /**
     * Measures at exactly the layout params' width and height, so those must be concrete pixel
     * sizes.
     */
    protected static void measureView(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        view.measure(
                MeasureSpec.makeMeasureSpec(layoutParams.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY));
    }

    /**
     * Does nothing without an item; the service falls back to flipboard when the item has no
     * social service name.
     */
    protected void refreshButtons() {
        if (item == null) {
            return;
        }

        boolean hasLikes = item.getCommentary().likeCount > 0;
        String socialServiceName = item.socialServiceName();
        if (socialServiceName == null) {
            socialServiceName = "flipboard";
        }
        ConfigService service = FlipboardManager.getInstance().findService(socialServiceName);
        // A like count going from 3 to 4 alone doesn't rebind; a change between zero and some
        // likes, of liked, or of inversion does.
        if (!bound || item.isLiked() != liked || hadLikes != hasLikes || lastInverted != inverted) {
            liked = item.isLiked();
            if (likeButton != null) {
                likeButton.bindAction(service, AttributionButtonWithText.Type.like, liked, inverted);
            }
            this.hadLikes = hasLikes;
        }

        // Comment, share and title colour depend only on inversion, so they are rebound only on
        // the first bind or when it changes.
        if (!bound || lastInverted != inverted) {
            if (commentButton != null) commentButton.bindAction(service, AttributionButtonWithText.Type.comment, false, inverted);
            if (shareButton != null) shareButton.bindAction(service, AttributionButtonWithText.Type.share, false, inverted);
            titleText.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(),
                    inverted ? Resources2.ColorRes.white : Resources2.ColorRes.true_black));
        }

        // lastInverted is updated only after both checks, so each compares against the previous
        // bind's value.
        bound = true;
        lastInverted = inverted;
    }

    @Override
    public void onCommentaryChanged(final FeedItem item) {
        // The observer callback is posted to the UI thread before it touches any view.
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bindCommentary(item.getCommentary());
            }
        });
    }

    protected void bindCommentary(CommentaryResult.Item commentary) {
        if (commentary != null) {
            if (commentButton != null) {
                commentButton.setNumber(commentary.commentCount);
            }
            if (likeButton != null) {
                likeButton.setNumber(commentary.likeCount);
            }
            if (shareButton != null) {
                shareButton.setNumber(commentary.shareCount);
            }
        }
        refreshButtons();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (feedItem != null) {
            // Detach removes the observer from the original found from the current feedItem, which
            // matches this registration only if feedItem is unchanged since attach.
            feedItem.getPrimaryItem().findOriginal().addObserver(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (feedItem != null) {
            feedItem.getPrimaryItem().findOriginal().removeObserver(this);
        }
    }
}
