package flipboard.toolbox;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import flipboard.util.Log;

/**
 * Static helpers for screen metrics, unit conversion, keyboard, threads and small view chores.
 */
public class DisplayUtil {

    /** Handler on the main thread. */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Metrics of the screen; the application replaces them with its own resources' metrics. */
    public static DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

    /** Whether trace writes anything. */
    public static boolean enabled = true;

    /** Whether debug output (such as swallowed stack traces) is printed. */
    public static boolean isDebug = false;

    // ---- screen size ----

    public static int getScreenWidth() {
        // Reads whatever displayMetrics holds at call time: the system metrics until the
        // application assigns its own.
        return displayMetrics.widthPixels;
    }

    public static int getScreenHeight() {
        return displayMetrics.heightPixels;
    }

    public static int screenWidth() {
        return getScreenWidth();
    }

    public static int screenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int screenHeight() {
        return getScreenHeight();
    }

    public static float getScreenWidthPixels() {
        return displayMetrics.widthPixels;
    }

    public static float getScreenHeightPixels() {
        return displayMetrics.heightPixels;
    }

    public static int getDisplayHeight() {
        return getScreenHeight();
    }

    /** Full width of the display in pixels, system bars included. */
    public static int getDisplayWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics counts the status and navigation bars, unlike getMetrics, which leaves
        // out the area they cover.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics.widthPixels;
    }

    /** Full height of the display in pixels, system bars included. */
    public static int getDisplayHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context.getResources(), "status_bar_height");
    }

    /**
     * Height of the navigation bar for the given orientation ({@link Configuration#ORIENTATION_PORTRAIT}
     * or {@link Configuration#ORIENTATION_LANDSCAPE}); 0 when the device has none.
     */
    public static float getNavigationBarHeight(Activity activity, int orientation) {
        // The landscape bar has its own system dimension, so the orientation picks the resource
        // name.
        String name = orientation == Configuration.ORIENTATION_LANDSCAPE ? "navigation_bar_height_landscape" : "navigation_bar_height";
        return getSystemDimension(activity.getResources(), name);
    }

    private static int getSystemDimension(Resources resources, String name) {
        int id = resources.getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, and 0 pixels is
        // returned then.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /** Screen height below the status bar. */
    public static int getAvailableHeight(Context context) {
        // Only the status bar is subtracted; a navigation bar, if any, still counts as available.
        return context.getResources().getDisplayMetrics().heightPixels - getStatusBarHeight(context);
    }

    public static boolean isTablet(Context context) {
        // Smallest width does not change on rotation, so a device gives the same answer in
        // portrait and landscape.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Where a bottom sheet first rests: two thirds of the screen height from the top. */
    public static float peekSheetTranslation() {
        // For example, a 1920 px high screen gives 1280.
        return getScreenHeight() * 2f / 3f;
    }

    // ---- units ----

    public static int dpToPx(float dp, Context context) {
        // Rounds to the nearest pixel, so small values can become 0; for example, 1.5 dp at
        // density 2 gives 3 and 0.3 dp at density 1 gives 0.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dpToPx(int dp, Context context) {
        return dpToPx((float) dp, context);
    }

    public static int dpToPx(Context context, float dp) {
        return dpToPx(dp, context);
    }

    public static int dpToPixels(Context context, float dp) {
        return dpToPx(dp, context);
    }

    public static int toPixels(float dp, Context context) {
        return dpToPx(dp, context);
    }

    /** Density-independent pixels to pixels on this screen. */
    public static int toPixels(float dp) {
        // Uses the shared displayMetrics rather than a context's resources; for example, 16 dp at
        // density 2.625 gives 42.
        return Math.round(dp * displayMetrics.density);
    }

    public static int toPixels(int dp) {
        return toPixels((float) dp);
    }

    /** Like {@link #toPixels(float)}, but no more than the given height in pixels. */
    public static int toPixelsForHeight(float dp, int height) {
        // For example, 100 dp at density 3 with height 250 gives 250 rather than 300.
        return Math.min(toPixels(dp), height);
    }

    public static int toPixelsForHeight(int dp, int height) {
        return toPixelsForHeight((float) dp, height);
    }

    /**
     * Scale for an image of the given size in dp so that it fits the screen; never more than 1.
     */
    public static float getImageScale(int width, int height) {
        // A zero or negative size would divide by zero or give a negative scale, so such images
        // keep scale 1.
        if (width <= 0 || height <= 0) {
            return 1f;
        }
        // For example, a 1080 x 1920 screen at density 3 and a 400 x 300 dp image give min(0.9,
        // 2.13), so 0.9.
        float scale = Math.min(getScreenWidth() / (width * displayMetrics.density), getScreenHeight() / (height * displayMetrics.density));
        return Math.min(1f, scale);
    }

    public static int scaledToPixels(float dp) {
        return toPixels(dp);
    }

    public static int scaledToPixelsForHeight(float dp, int height) {
        return toPixelsForHeight(dp, height);
    }

    public static int pxToDp(int px, Context context) {
        // Rounds half up; for example, 3 px at density 2 is 1.5 dp and gives 2.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static int pixelsToDip(int px, Context context) {
        return pxToDp(px, context);
    }

    /** A dimension that is already in pixels, rounded to whole pixels. */
    public static int dimenToPixels(float dimension, Context context) {
        // The dimension is used as it is, with no density applied; 2.5 gives 3.
        return Math.round(dimension);
    }

    // ---- colors ----

    /** Mixes from color1 (ratio 0) to color2 (ratio 1), channel by channel, alpha included. */
    public static int blendColors(int color1, int color2, float ratio) {
        // Ratio is expected between 0 and 1. For example, at 0.25 an alpha of 255 mixed with 0
        // gives 191.
        float inverse = 1f - ratio;
        int a = Math.round(Color.alpha(color1) * inverse + Color.alpha(color2) * ratio);
        int r = Math.round(Color.red(color1) * inverse + Color.red(color2) * ratio);
        int g = Math.round(Color.green(color1) * inverse + Color.green(color2) * ratio);
        int b = Math.round(Color.blue(color1) * inverse + Color.blue(color2) * ratio);
        return Color.argb(a, r, g, b);
    }

    /** Draws the (translucent) overlay color over the base color and returns the opaque result. */
    public static int blendColors(int overlay, int base) {
        // The base's alpha is ignored and the result is always opaque. For example, black at alpha
        // 128 over white gives about 127 in each channel.
        float alpha = Color.alpha(overlay) / 255f;
        int r = Math.round(Color.red(overlay) * alpha + Color.red(base) * (1f - alpha));
        int g = Math.round(Color.green(overlay) * alpha + Color.green(base) * (1f - alpha));
        int b = Math.round(Color.blue(overlay) * alpha + Color.blue(base) * (1f - alpha));
        return Color.rgb(r, g, b);
    }

    public static int interpolateColor(int color1, int color2, float ratio) {
        return blendColors(color1, color2, ratio);
    }

    // ---- paint ----

    /** Turns on anti-aliasing and subpixel positioning for text drawn with this paint. */
    public static void setupPaint(Context context, Paint paint) {
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
    }

    public static void configureTextPaint(Context context, Paint paint) {
        setupPaint(context, paint);
    }

    public static void applyFontScale(Context context, Paint paint) {
        setupPaint(context, paint);
    }

    // ---- activities, intents and packages ----

    /** The activity that the context is or wraps, or null. */
    public static Activity findActivity(Context context) {
        // Application and service contexts end the walk at a base context that is not a wrapper,
        // and then null is returned.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static Activity getActivity(Context context) {
        return findActivity(context);
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        // Flags 0 counts every matching activity, not only those that declare the default
        // category.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static void openUri(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Starting an activity from a context that is not an activity needs a new task, or the
        // platform refuses the start.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Nothing here checks for a handler; with none, startActivity throws
        // ActivityNotFoundException, so callers can check canResolveIntent first.
        context.startActivity(intent);
    }

    /**
     * An intent that opens the URL in another app (not a browser, not this app and not one of the
     * blacklisted packages), or null when there is none. With several such apps the user chooses,
     * under the given title.
     */
    public static Intent findAppIntent(Context context, String url, String chooserTitle, List<String> blacklist) {
        PackageManager pm = context.getPackageManager();
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        List<String> browsers = new ArrayList<>();
        // A plain web address is resolved only to learn which packages act as browsers; any app
        // that opens ordinary web pages is skipped below.
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com/")), 0)) {
            browsers.add(info.activityInfo.packageName);
        }
        List<String> apps = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(viewIntent, 0)) {
            String packageName = info.activityInfo.packageName;
            // The apps check drops a package that has several activities for the URL, so each app
            // is offered only once.
            if (packageName.equals(context.getPackageName()) || browsers.contains(packageName)
                    || (blacklist != null && blacklist.contains(packageName)) || apps.contains(packageName)) {
                continue;
            }
            apps.add(packageName);
        }
        // Null here means only browsers, this app or blacklisted packages handle the URL.
        if (apps.isEmpty()) {
            return null;
        }
        if (apps.size() == 1) {
            viewIntent.setPackage(apps.get(0));
            return viewIntent;
        }
        List<Intent> targets = new ArrayList<>();
        for (String packageName : apps) {
            targets.add(new Intent(viewIntent).setPackage(packageName));
        }
        // The chooser takes the first target, and the rest go in as initial intents, so every app
        // appears once.
        Intent chooser = Intent.createChooser(targets.remove(0), chooserTitle);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Intent[0]));
        return chooser;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks only whether the package exists; NameNotFoundException means it is not
            // installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return isPackageInstalled(context, packageName);
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A host without a device identity (an emulator image, a test host) has no ANDROID_ID.
        return androidId != null ? androidId : android.os.Build.FINGERPRINT;
    }

    /**
     * The platform's HTTP user agent (first) and this app's version name (second).
     */
    public static Pair<String, String> getUserAgentInfo(Context context) {
        String version = null;
        try {
            // The version name stays null when the package lookup fails.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // left null
        }
        // The agent is null when the http.agent property is not set.
        return new Pair<>(System.getProperty("http.agent"), version);
    }

    public static Pair<String, String> getUserAgent(Context context) {
        return getUserAgentInfo(context);
    }

    /** A file in the named folder of the cache directory (the folder is created); null on failure. */
    public static File createCacheFile(Context context, String folder, String name) {
        File dir = new File(context.getCacheDir(), folder);
        // An existing folder is kept; when the path is taken by a plain file, mkdirs fails and
        // null is returned. The returned file itself is not created.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, name);
    }

    public static void copyText(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The text also serves as the clip's label.
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        }
    }

    public static void copyToClipboard(Context context, String text) {
        copyText(context, text);
    }

    // ---- window ----

    /** Fades between the activity that finished and the one that starts. */
    public static void applyTransition(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /** Redraws the activity's window. */
    public static void refresh(Activity activity) {
        activity.getWindow().getDecorView().invalidate();
    }

    /** Sets the status bar back to the color of the activity's theme. */
    public static void restoreStatusBar(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.statusBarColor});
        // Black is used when the theme does not set the attribute; the array is recycled once the
        // color is read.
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        activity.getWindow().setStatusBarColor(color);
    }

    /** Hides the system bars until the user swipes them in. */
    public static void setImmersive(Activity activity) {
        // The layout flags keep content laid out as if the bars were hidden, so it does not jump
        // when they show. Sticky mode lets swiped-in bars hide again on their own.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void clearImmersive(Activity activity) {
        // Clears every system UI flag on the decor view, not only those set by setImmersive.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    // ---- keyboard ----

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With no focused view, the decor view still gives a window token to hide the keyboard
        // from.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        hideKeyboard(activity);
    }

    public static void showKeyboard(Context context, View view, int flags) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, flags);
        }
    }

    public static void showSoftKeyboard(Context context, View view, int flags) {
        showKeyboard(context, view, flags);
    }

    // ---- views ----

    public static void setLayerType(View view, int layerType) {
        view.setLayerType(layerType, null);
    }

    public static void applyFlags(View view, int layerType) {
        setLayerType(view, layerType);
    }

    /** Sets clipChildren on every view group from the view's parent up to the ancestor. */
    public static void setClipChildrenBetween(View view, View ancestor, boolean clipChildren) {
        ViewParent parent = view.getParent();
        // The ancestor's own clipChildren is set too. An ancestor that is not in the chain means
        // every group up to the root is changed.
        while (parent instanceof ViewGroup) {
            ((ViewGroup) parent).setClipChildren(clipChildren);
            if (parent == ancestor) {
                break;
            }
            parent = parent.getParent();
        }
    }

    public static void moveViewToRoot(View view, View root, boolean clipChildren) {
        setClipChildrenBetween(view, root, clipChildren);
    }

    /**
     * The view's top left corner in the ancestor's coordinates, written into location (a new
     * array when null).
     */
    public static int[] getLocationInAncestor(View view, View ancestor, int[] location) {
        if (location == null) {
            location = new int[2];
        }
        Rect rect = new Rect();
        // A view that is the ancestor, or an ancestor that is not a group, gives (0, 0).
        // offsetDescendantRectToMyCoords throws IllegalArgumentException when the view is not a
        // descendant.
        if (ancestor instanceof ViewGroup && view != ancestor) {
            ((ViewGroup) ancestor).offsetDescendantRectToMyCoords(view, rect);
        }
        location[0] = rect.left;
        location[1] = rect.top;
        return location;
    }

    /**
     * The views below the ancestor that are neither the view nor one of its parents: the siblings
     * of each view on the way from the view up to the ancestor.
     */
    public static List<View> viewsNotContaining(View view, View ancestor) {
        // For ancestor A above B above the view, this gives B's other children and A's children
        // other than B; A's own siblings are never included.
        List<View> views = new ArrayList<>();
        View child = view;
        ViewParent parent = view.getParent();
        while (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            for (int i = 0, count = group.getChildCount(); i < count; i++) {
                View sibling = group.getChildAt(i);
                if (sibling != child) {
                    views.add(sibling);
                }
            }
            if (group == ancestor) {
                break;
            }
            child = group;
            parent = group.getParent();
        }
        return views;
    }

    public static void setText(TextView view, int resId) {
        view.setText(resId);
    }

    public static void setText(TextView view, CharSequence text) {
        view.setText(text);
    }

    public static void bindText(TextView view, CharSequence text) {
        view.setText(text);
    }

    /** Sets the text and hides the view when the text is empty. */
    public static void setTextOrGone(TextView view, CharSequence text) {
        view.setText(text);
        // Null and "" both hide the view.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public static void setTextOrHide(TextView view, CharSequence text) {
        setTextOrGone(view, text);
    }

    /** A horizontal shake, to start. */
    public static Animator shake(View view) {
        // The offsets are pixels, not dp, and shrink toward 0 over 500 ms. The animator is
        // returned but not started.
        return ObjectAnimator.ofFloat(view, "translationX", 0, 25, -25, 25, -25, 15, -15, 6, -6, 0).setDuration(500);
    }

    public static Animator errorAnimation(View view) {
        return shake(view);
    }

    public static void evaluateJavascript(WebView webView, String script) {
        webView.evaluateJavascript(script, null);
    }

    public static void evaluateScript(WebView webView, String script) {
        evaluateJavascript(webView, script);
    }

    // ---- strings ----

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // Null is treated as empty text rather than passed to the platform.
        return Html.fromHtml(html == null ? "" : html);
    }

    public static String concatenate(String a, String b) {
        return a + b;
    }

    /** The trimmed text ("" for null), cut to at most maxLength characters (none when negative). */
    public static String truncate(String s, int maxLength) {
        // Trimming happens before the length check; for example, "  hello  " with 3 gives "hel".
        String trimmed = s == null ? "" : s.trim();
        if (maxLength >= 0 && trimmed.length() > maxLength) {
            return trimmed.substring(0, maxLength);
        }
        return trimmed;
    }

    // ---- threads and logging ----

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Logs a warning when called off the main thread. */
    public static void checkMainThread(String where) {
        if (!isMainThread()) {
            // The exception is only logged, so its stack trace shows the caller; nothing is
            // thrown.
            Log.MAIN.warn("%s called off the main thread\n%-E", where, new IllegalStateException(where));
        }
    }

    /** Runs the task now when on the main thread, else posts it there. */
    public static void runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            // On the main thread the task runs at once, ahead of anything already posted to the
            // handler.
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static void runOnUiThread(Runnable runnable) {
        runOnMainThread(runnable);
    }

    public static void postDelayedOnMainThread(int delayMillis, Runnable runnable) {
        // The delay is in milliseconds.
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public static void postDelayed(long delayMillis, Runnable runnable) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public static void log(String message) {
        Log.MAIN.debug("%s", message);
    }

    public static void trace(String message) {
        // When enabled is false, trace writes nothing, while log always writes.
        if (enabled) {
            Log.MAIN.debug("%s", message);
        }
    }
}
