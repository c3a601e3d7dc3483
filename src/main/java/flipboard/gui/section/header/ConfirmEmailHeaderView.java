/*
 * Header view that asks the user to confirm the email on their account. After inflation it binds
 * its four children, prefills the input with the email of the "flipboard" account, and logs a
 * display event. Measuring and layout stack the title and message at the top and place the input
 * and button side by side along the bottom. The button runs submitEmail, which sends the trimmed
 * address through the Flap client off the main thread and then, on the main thread, shows either a
 * follow-up dialog that can open a mail app or an error dialog. Every dialog needs setActivity to
 * have been called; with no activity, results and errors are dropped silently.
 */
package flipboard.gui.section.header;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLButton;
import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.gui.dialog.DialogListenerAdapter;
import flipboard.gui.dialog.OptionDialogFragment;
import flipboard.model.FlapObjectResult;
import flipboard.resources.Resources2;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Util;
import flipboard.toolbox.usage.UsageEvent;

import rx.Subscriber;

public class ConfirmEmailHeaderView extends MarginViewGroup {
    /**
     * This must be set through setActivity before results can show dialogs or refresh the session;
     * while it is null, every callback does nothing.
     */
    FlipboardActivity activity;

    private FLTextView titleView;
    private FLTextView messageView;
    private FLEditText emailInput;
    private FLButton confirmButton;

    public ConfirmEmailHeaderView(Context context) {
        super(context);
    }

    public ConfirmEmailHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConfirmEmailHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The inflated layout must contain all four ids, or the listener setup below throws on a
        // null view.
        titleView = (FLTextView) findViewById(Resources2.Id.confirm_email_title);
        messageView = (FLTextView) findViewById(Resources2.Id.confirm_email_message);
        emailInput = (FLEditText) findViewById(Resources2.Id.confirm_email_user_email);
        confirmButton = (FLButton) findViewById(Resources2.Id.confirm_email_confirm_button);

        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEmail();
            }
        });

        // This assumes the user has a "flipboard" account; a missing one would throw here.
        String email = FlipboardManager.getInstance().getUser().getAccountForService("flipboard").getEmail();
        emailInput.setText(email);

        // A display event is logged each time the header is inflated.
        UsageEvent usage = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general);
        usage.set("type", "confirm_email");
        usage.submit();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(messageView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(confirmButton, widthMeasureSpec, 0, heightMeasureSpec, 0);
        // The input is measured last, with the button's width plus margins counted as used, so it
        // gets what is left. For example, with 1000 px available and a 200 px button, the input
        // gets at most 800 px.
        measureChildWithMargins(emailInput, widthMeasureSpec, getWidthWithMargins(confirmButton), heightMeasureSpec, 0);

        int buttonHeight = getHeightWithMargins(confirmButton);
        int rightHeight = getHeightWithMargins(emailInput);

        // The bottom row is as tall as the taller of the input and the button, and the title and
        // message heights are added above it.
        int highestSideHeight = Math.max(rightHeight, buttonHeight);
        int contentHeight = highestSideHeight + getHeightWithMargins(titleView) + getHeightWithMargins(messageView);

        // The width always takes the full size from the spec, while the height is fitted to the
        // spec by resolveSize.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(contentHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // This is the inner height measured from the top padding, which the bottom-aligned
        // children use to sit on the bottom edge.
        int height = b - t - getPaddingTop() - getPaddingBottom();
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();
        int top = getPaddingTop();

        // The returned height is added to top so the message is placed beneath the title.
        top += layoutVerticalTop(titleView, top, left, right, Gravity.CENTER);
        // The message's height is not added because the bottom row is placed from the bottom, not
        // from top.
        layoutVerticalTop(messageView, top, left, right, Gravity.CENTER);
        // The button is right-aligned, and its left edge becomes the input's right boundary.
        left = right - getWidthWithMargins(confirmButton);
        layoutVerticalBottom(confirmButton, height, left, right, Gravity.CENTER);
        layoutVerticalBottom(emailInput, height, getPaddingLeft(), left, Gravity.CENTER);
    }

    public void submitEmail() {
        final String email = emailInput.getText().toString().trim();
        // A blank address shows the invalid-email error without any network call.
        if (Util.isBlank(email)) {
            showError(getResources().getString(Resources2.StringRes.fl_account_reason_invalid_email));
            return;
        }

        // The request runs on the IO scheduler and its results arrive on the main thread, so the
        // callbacks can touch views and show dialogs.
        FlipboardManager.getInstance().getFlapClient().getClient().updateEmail(email)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<FlapObjectResult<String>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable error) {
                        if (activity != null) {
                            FlipboardActivity flipboardActivity = activity;
                            String error_message = flipboardActivity.getString(Resources2.StringRes.please_try_again_later);
                            showError(error_message);
                        }
                    }

                    @Override
                    public void onNext(FlapObjectResult<String> result) {
                        // With no activity, a success is ignored too, including the session
                        // refresh below.
                        if (activity != null) {
                            if (result.success) {

                                final OptionDialogFragment dialogFragment = new OptionDialogFragment();
                                dialogFragment.setTitleRes(Resources2.StringRes.confirm_email_follow_up_prompt_alert_title);
                                // The submitted address is formatted into the prompt message.
                                dialogFragment.setMessage(String.format(getResources().getString(Resources2.StringRes.confirm_email_follow_up_prompt_alert_message), email));
                                dialogFragment.setNegativeTextRes(Resources2.StringRes.not_now_button);
                                dialogFragment.setPositiveTextRes(Resources2.StringRes.open_mail_button);
                                dialogFragment.setListener(new DialogListenerAdapter() {
                                    @Override
                                    public void onPositiveClick(DialogFragment dialog) {
                                        // open mail
                                        UsageEvent usage = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
                                        usage.set("type", "confirm_email_prompt");
                                        usage.set("method", "open_mail");
                                        usage.submit();

                                        // This builds an intent for the main activity of the
                                        // device's default email app.
                                        Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);

                                        // makeMainSelectorActivity may find no mail app; the
                                        // not-found case is caught to avoid a crash.
                                        if (getContext() != null && intent != null) {
                                            try {
                                                getContext().startActivity(intent);
                                            } catch (ActivityNotFoundException e) {
                                                // no mail app installed
                                            }
                                        }
                                    }

                                    @Override
                                    public void onNegativeClick(DialogFragment dialog) {
                                        // not now
                                        UsageEvent usage = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
                                        usage.set("type", "confirm_email_prompt");
                                        usage.set("method", "not_now");
                                        usage.submit();
                                    }
                                });
                                // The dialog is shown under the tag "confirm_success_dialog".
                                dialogFragment.showInActivity(activity, "confirm_success_dialog");

                                UsageEvent usage = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert);
                                usage.set("type", "confirm_email_prompt");
                                usage.submit();

                                // User info is refetched only when the submitted address differs
                                // from the stored one; no callback is passed.
                                boolean updateSession = true;
                                String sessionEmail = FlipboardManager.getInstance().getUser().getAccountForService("flipboard").getEmail();
                                if (email.equals(sessionEmail)) {
                                    updateSession = false;
                                }
                                if (updateSession) {
                                    FlipboardManager.getInstance().getUser().fetchUserInfo((Flap.Callback) null);
                                }
                            } else {
                                // On failure, the server-supplied display message is shown.
                                showError(result.displaymessage);
                            }
                        }
                    }
                });
    }

    /**
     * Shows a one-button error dialog, and does nothing when no activity has been set.
     */
    void showError(String error_message) {
        if (activity != null) {
            final OptionDialogFragment dialogFragment = new OptionDialogFragment();
            dialogFragment.setTitleRes(Resources2.StringRes.compose_upload_failed_title);
            dialogFragment.setMessage(error_message);
            dialogFragment.setPositiveTextRes(Resources2.StringRes.ok_button);
            dialogFragment.showInActivity(activity, "error_dialog");
        }
    }

    public void setActivity(FlipboardActivity activity) {
        this.activity = activity;
    }

    /**
     * Sets the bypass preference, then notifies the manager that the account changed so listeners
     * can react; it needs no view instance.
     */
    public static void bypassConfirmPrompt() {
        FlipboardManager.getInstance().getPreferences().edit().putBoolean("pref_key_bypass_confirm_email_prompt_delay", true).apply();
        FlipboardManager.getInstance().notifyAccountUpdated();
    }
}
