/*
 * Shows a feed card asking the user to rate the app, with yes, no and support buttons wired up in
 * onFinishInflate. Yes stores the answer in preferences and on the user, opens a rating URL, and
 * logs usage and Firebase events. One second later it replaces the prompt with follow-up text. No
 * stores and logs its answer, then animates the prompt away while fading in a follow-up line and
 * the support link. Support opens a Helpshift chat from the hosting Activity.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.model.ConfigSetting;
import flipboard.model.FeedItem;
import flipboard.service.ConfigAccessor;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.HelpshiftHelper;

public class RateMeItemView extends FrameLayout implements FeedItemView {
    View yesButton, noButton, messageView;
    TextView afterTopText, afterBottomText;
    private FeedItem item;
    /**
     * The support button is looked up twice: once to attach its listener and once into this field,
     * which onNoClicked reveals and animates.
     */
    private FLTextView supportButton;

    public RateMeItemView(Context context) {
        super(context);
    }

    public RateMeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RateMeItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        yesButton = findViewById(R.id.rate_me_yes_button);
        yesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onYesClicked();
            }
        });
        noButton = findViewById(R.id.rate_me_no_button);
        noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onNoClicked();
            }
        });
        findViewById(R.id.rate_me_support_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onSupportClicked();
            }
        });
        messageView = findViewById(R.id.rate_me_message);
        afterTopText = (TextView) findViewById(R.id.rate_me_after_top);
        afterBottomText = (TextView) findViewById(R.id.rate_me_after_bottom);
        supportButton = (FLTextView) findViewById(R.id.rate_me_support_button);
        // The underline flag is OR'ed into the existing paint flags, so other flags are kept.
        supportButton.setPaintFlags(supportButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public void bindItem(Section section, FeedItem item) {
        this.item = item;
        // Binding only stores the item and sets the brand red background; the section is not used.
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.brand_red));
    }

    @Override
    public FeedItem getItem() {
        return this.item;
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }

    @Override
    public void setActionClickListener(int index, OnClickListener onClickListener) {

    }

    @Override
    public boolean setTopOffset(int topOffset) {
        return false;
    }

    @Override
    public View getView() {
        return this;
    }

    public void onYesClicked() {
        // apply() writes the preference asynchronously, so the click handler is not blocked.
        FlipboardManager.getInstance().getPreferences().edit().putString("rate_state", "yes").apply();
        FlipboardManager.getInstance().getUser().setRateMeReply("yes");
        ConfigSetting config = ConfigAccessor.getConfig();
        // The briefing rating URL is used while getInBriefing is true; otherwise the regular app
        // rating URL is used.
        Uri uri = Uri.parse(FlipboardManager.getInstance().getInBriefing() ? config.getAppRatingBriefingURL() : config.getAppRatingURL());
        getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
        event.set(UsageEvent.CommonEventData.type, "rate_app");
        event.set(UsageEvent.CommonEventData.target_id, "rate clicked");
        // The show count defaults to 0 if never stored; the same value goes to the usage event
        // and, as quantity, to the Firebase event.
        int numberOfShows = FlipboardManager.getInstance().getPreferences().getInt("rate_me_shown_count", 0);
        event.set(UsageEvent.CommonEventData.number_items, numberOfShows);
        event.submit();
        Bundle rateEventBundle = new Bundle();
        rateEventBundle.putInt("quantity", numberOfShows);
        FlipboardManager.getInstance().getFirebaseAnalytics().logEvent("willing_to_rate", rateEventBundle);
        // After 1000 ms, on the view's thread, the follow-up texts appear and the prompt is hidden
        // with INVISIBLE, which keeps its layout space, so the card's size does not change.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                afterTopText.setText(getResources().getString(R.string.confirm_email_follow_up_completion_alert_title));
                afterBottomText.setText(getResources().getString(R.string.section_swipe_up_for_more_content));
                afterTopText.setVisibility(VISIBLE);
                afterBottomText.setVisibility(VISIBLE);
                yesButton.setVisibility(INVISIBLE);
                noButton.setVisibility(INVISIBLE);
                messageView.setVisibility(INVISIBLE);
            }
        }, 1000);
    }

    public void onNoClicked() {
        FlipboardManager.getInstance().getPreferences().edit().putString("rate_state", "no").apply();
        FlipboardManager.getInstance().getUser().setRateMeReply("no");
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
        event.set(UsageEvent.CommonEventData.type, "rate_app");
        event.set(UsageEvent.CommonEventData.target_id, "rate denied");
        int numberOfShows = FlipboardManager.getInstance().getPreferences().getInt("rate_me_shown_count", 0);
        event.set(UsageEvent.CommonEventData.number_items, numberOfShows);
        event.submit();
        afterTopText.setText(getResources().getString(R.string.section_swipe_up_for_more_content));
        // Turning off child clipping keeps the views translated below from being cut at this
        // view's edges while they animate.
        setClipChildren(false);

        // The buttons slide down by their own height and the message slides up, all fading out
        // over 400 ms.
        yesButton.animate().translationY(yesButton.getHeight()).alpha(0).setDuration(400).start();
        noButton.animate().translationY(noButton.getHeight()).alpha(0).setDuration(400).start();
        messageView.animate().translationY(-messageView.getHeight()).alpha(0).setDuration(400).start();
        afterTopText.setVisibility(VISIBLE);
        supportButton.setVisibility(VISIBLE);
        // The follow-up text and support link start shifted by their own heights at alpha 0, then
        // animate back into place at full alpha.
        afterTopText.setTranslationY(afterTopText.getHeight());
        supportButton.setTranslationY(-supportButton.getHeight());
        afterTopText.setAlpha(0);
        supportButton.setAlpha(0);
        afterTopText.animate().alpha(1).translationY(0).setDuration(400).start();
        supportButton.animate().alpha(1).translationY(0).setDuration(400).start();
        // A redraw is forced after 400 ms, the same length as the animations above.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        }, 400);
    }

    public void onSupportClicked() {
        // getContext() is cast to Activity, so this view must be inflated with an Activity
        // context.
        HelpshiftHelper.openHelpshiftChat((Activity) getContext(), "layout");
    }
}
