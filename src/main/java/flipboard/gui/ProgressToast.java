/*
 * Shows short status toasts built from a custom layout that holds an icon and a message. Success
 * and failure use fixed drawables, and plain messages hide the icon. The static helpers run their
 * work on the UI thread through FlipboardManager and use the activity's own toast instance. hide()
 * only empties and hides the view, and show() makes it visible again.
 */
package flipboard.gui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import flipboard.activities.FlipboardActivity;
import flipboard.resources.Resources2;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;

public class ProgressToast extends Toast {
    private final ViewGroup container;
    private final ImageView iconView;
    private final TextView messageView;

    /**
     * The layout is inflated into a FrameLayout that becomes the toast's view. The icon and text
     * views are looked up before setIcon and setText run, because both of those methods depend on
     * them.
     */
    private ProgressToast(Context context, int icon, String text) {
        super(context);
        container = new FrameLayout(context);
        View.inflate(context, Resources2.Layout2.toast_layout, container);
        setView(container);
        iconView = (ImageView) container.findViewById(Resources2.Id.image);
        messageView = (TextView) container.findViewById(Resources2.Id.text);
        setIcon(icon);
        setText(text);
        setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    }

    public ProgressToast(Context context, String text) {
        this(context, 0, text);
    }

    public ProgressToast(Context context) {
        this(context, null);
    }

    /**
     * Does nothing for a null activity. Otherwise it posts a success toast on the UI thread, so it
     * can be called from any thread.
     */
    public static void showMessage(final FlipboardActivity activity, final String message) {
        if (activity != null) {
            FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getToast().showSuccess(message);
                }
            });
        }
    }

    /**
     * Same as showMessage, but shows the failure icon.
     */
    public static void showWarning(final FlipboardActivity activity, final String message) {
        if (activity != null) {
            FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getToast().showFailure(message);
                }
            });
        }
    }

    /**
     * Same pattern with icon 0, so the toast shows text only.
     */
    public static void showStatus(final FlipboardActivity activity, final String message) {
        if (activity != null) {
            FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getToast().showWithIcon(0, message);
                }
            });
        }
    }

    @Override
    public void setText(int resid) {
        // messageView is null if the inflated layout has no view with that id, so the text is then
        // dropped silently.
        if (messageView != null) {
            DisplayUtil.setText(messageView, resid);
        }
    }

    @Override
    public void setText(CharSequence s) {
        if (messageView != null) {
            DisplayUtil.setText(messageView, s);
        }
    }

    private void setIcon(int icon) {
        if (iconView != null) {
            // Icon 0 means no icon: the image view is removed from the layout rather than left
            // blank.
            if (icon != 0) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(icon);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
    }

    public void showWithIcon(int icon, String text) {
        setIcon(icon);
        setText(text);
        show();
    }

    public void showSuccess(String text) {
        showWithIcon(Resources2.DrawableRes.progress_check, text);
    }

    public void showFailure(String text) {
        showWithIcon(Resources2.DrawableRes.progress_fail, text);
    }

    /**
     * Plain aliases for showFailure; they have the same icon and behaviour.
     */
    public void showError(String text) {
        showFailure(text);
    }

    public void warn(String text) {
        showFailure(text);
    }

    public void showMessage(String text) {
        showWithIcon(0, text);
    }

    public void show(String text) {
        showWithIcon(0, text);
    }

    /**
     * The duration set here stays in effect for later show calls on this same instance.
     */
    public void show(int duration, String text) {
        setDuration(duration);
        showWithIcon(0, text);
    }

    /**
     * The container is made visible again because hide() sets it to GONE.
     */
    @Override
    public void show() {
        super.show();
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Does not cancel the toast; it hides the content and clears the icon and text, so the same
     * instance can be shown again later.
     */
    public void hide() {
        container.setVisibility(View.GONE);
        setIcon(0);
        setText(null);
    }
}
