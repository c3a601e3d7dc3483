package flipboard.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import apiserver.ApiServer;

/**
 * Runs the app as a device starts it: the API server replacement on loopback with the sample data,
 * the server preferences pointed at it, then the activity that the manifest's launcher intent
 * names, following each activity that the app starts, until the screen settles.
 */
public final class AppRun {
    public final ApiServer server;
    public final Application app;
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /** Activities started for a result: the started one's controller -> {caller, request code}. */
    private final Map<ActivityController<? extends Activity>, Object[]> resultTargets = new HashMap<>();
    /** Controllers of the activities stopped under another one. */
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    /** Controllers of the activities that finished in onCreate: never started, only destroyed. */
    private final Set<ActivityController<? extends Activity>> createdOnly = new HashSet<>();
    /** The intents the app started for other apps (a chooser, a mail app, a browser), in order. */
    public final List<Intent> external = new ArrayList<>();

    private AppRun(ApiServer server) {
        this.server = server;
        this.app = RuntimeEnvironment.getApplication();
    }

    /** Starts the server with the sample data and points the app's preferences at it. */
    public static AppRun withServer() throws IOException {
        ApiServer server = new ApiServer().loadDefault();
        // The base URL it returns is where every preference below points.
        String baseUrl = server.start(0);
        AppRun run = new AppRun(server);
        // commit(), not apply(), so the values are on disk before the launched app reads them.
        run.app.getSharedPreferences("flipboard_settings", 0).edit()
                .putString("server_baseurl", baseUrl)
                .putString("adserver_baseurl", baseUrl)
                .putString("issue_tracker_baseurl", server.issueTrackerUrl())
                .commit();
        return run;
    }

    /** Launches the launcher activity through the manifest's launcher intent and lets the screen settle. */
    public AppRun launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // This is null when the manifest declares no launcher activity for this package.
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        if (info == null) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        // start() loads the class from the component, so the intent must name it explicitly.
        launcher.setClassName(app.getPackageName(), info.activityInfo.name);
        start(launcher);
        settle();
        return this;
    }

    /**
     * From launch() (or the topic picker), the first launch as a user goes through it: the cover's
     * continue, the first three topics of the topic picker, continue; settles on the home screen.
     */
    public AppRun toHome() {
        // The cover shows only on a first launch; if it is absent, the picker is already in front.
        View cover = current().findViewById(R.id.first_launch_cover_continue);
        if (cover != null) {
            cover.performClick();
            settle();
        }
        RecyclerView topics = current().findViewById(R.id.topic_picker_list);
        int picked = 0;
        // At most 10 screens, so a list with fewer than three unselected tags still ends. Tags
        // that are already selected are not counted.
        for (int screens = 0; picked < 3 && screens < 10; screens++) {
            for (int i = 0; i < topics.getChildCount() && picked < 3; i++) {
                View tag = topics.getChildAt(i).findViewById(R.id.topic_picker_topic_row_topic_tag);
                if (tag != null && !tag.isSelected()) {
                    tag.performClick();
                    picked++;
                }
            }
            // Scrolls one height to bring in the next rows; idling lets the RecyclerView lay them
            // out.
            topics.scrollBy(0, topics.getHeight());
            shadowOf(Looper.getMainLooper()).idle();
        }
        current().findViewById(R.id.topic_picker_continue_button).performClick();
        settle();
        return this;
    }

    /** Starts the activity that an intent names, as the system would. */
    public Activity start(Intent intent) {
        try {
            // An intent without a component throws here, so implicit intents are resolved before
            // they reach this method.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            // As Android does: one that finishes in onCreate is not started.
            if (controller.get().isFinishing()) {
                createdOnly.add(controller);
            } else {
                controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            }
            // Added even when created only: current() skips it because it is finishing, and
            // cleanup still finds it.
            controllers.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity in front: the last one started that has not finished. */
    public Activity current() {
        // Searches from last to first, so the most recently started live activity wins.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity activity = controllers.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Runs the main looper, with time for the background threads and the server, until no
     * activity is being started and the view tree stays the same for a while (30 s at most).
     */
    public AppRun settle() {
        // The deadline is 30 s. Ten equal trees in a row, about 100 ms apart, count as settled,
        // roughly 1 s unchanged.
        long deadline = System.currentTimeMillis() + 30_000;
        String last = null;
        int stable = 0;
        while (System.currentTimeMillis() < deadline && stable < 10) {
            shadowOf(Looper.getMainLooper()).idle();
            followStartedActivities();
            returnFromFinished();
            Activity front = current();
            // The class name is part of the key, so a new activity with the same layout still
            // counts as a change.
            String tree = front == null ? "" : front.getClass().getName() + "\n" + describe(front.getWindow().getDecorView());
            stable = tree.equals(last) ? stable + 1 : 0;
            last = tree;
            sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    private void followStartedActivities() {
        // Caps a chain of activities starting one another at 20 per call.
        for (int guard = 0; guard < 20; guard++) {
            Intent next = null;
            Activity caller = null;
            for (ActivityController<? extends Activity> controller : new ArrayList<>(controllers)) {
                next = shadowOf(controller.get()).getNextStartedActivity();
                if (next != null) {
                    // The record of started activities is one for all: the caller is the one in front.
                    caller = current() != null ? current() : controller.get();
                    break;
                }
            }
            if (next == null) {
                // Catches intents started from the application context rather than from an
                // activity.
                next = shadowOf(app).getNextStartedActivity();
            }
            if (next == null) {
                return;
            }
            if (next.getComponent() == null) {
                ResolveInfo info = app.getPackageManager().resolveActivity(next, 0);
                // An intent that resolves to another package, or to nothing, is recorded and never
                // started.
                if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                    external.add(next);
                    continue;
                }
                next.setClassName(app.getPackageName(), info.activityInfo.name);
            }
            if (!app.getPackageName().equals(next.getComponent().getPackageName())) {
                external.add(next);
                continue;
            }
            // Activities that finished meanwhile are destroyed before the next one starts.
            for (ActivityController<? extends Activity> controller : controllers) {
                if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                    // A created-only activity was never started, so it is destroyed without
                    // pause() or stop().
                    if (!createdOnly.remove(controller)) {
                        controller.pause().stop();
                    }
                    controller.destroy();
                }
            }
            // NEW_TASK with CLEAR_TASK: as Android does, every activity of the task is destroyed.
            int clearTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
            if ((next.getFlags() & clearTask) == clearTask) {
                for (ActivityController<? extends Activity> controller : controllers) {
                    if (!controller.get().isDestroyed()) {
                        controller.get().finish();
                        if (!createdOnly.remove(controller)) {
                            // An activity stopped under another was already paused, so it is not
                            // paused again.
                            if (!stopped.remove(controller)) {
                                controller.pause();
                            }
                            controller.stop();
                        }
                        controller.destroy();
                    }
                }
            }
            // As Android does: the screen in front pauses, the next starts, then the first stops.
            Activity previous = current();
            ActivityController<? extends Activity> previousController = previous == null ? null : controllerOf(previous);
            if (previousController != null) {
                previousController.pause();
            }
            start(next);
            if (caller != null) {
                // Peeked first and taken only when it matches, so a record for a different intent
                // stays.
                ShadowActivity.IntentForResult forResult = shadowOf(caller).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent.filterEquals(next)) {
                    shadowOf(caller).getNextStartedActivityForResult();
                }
                // startActivity is recorded with request code -1: no result goes back.
                if (forResult != null && forResult.intent.filterEquals(next) && forResult.requestCode >= 0) {
                    resultTargets.put(controllers.get(controllers.size() - 1), new Object[]{caller, forResult.requestCode});
                }
            }
            if (previousController != null) {
                previousController.stop();
                // Marked stopped so that returnFromFinished resumes it when the activity above it
                // finishes.
                stopped.add(previousController);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * As Android does when the activity in front finishes: it pauses, the one that started it for
     * a result gets the result, the activity now in front starts again and resumes, and the
     * finished one is destroyed.
     */
    private void returnFromFinished() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(controllers)) {
            Activity finished = controller.get();
            // Finished activities that are stopped under another are left to
            // followStartedActivities to destroy.
            if (!finished.isFinishing() || finished.isDestroyed() || stopped.contains(controller)) {
                continue;
            }
            boolean started = !createdOnly.remove(controller);
            if (started) {
                controller.pause();
            }
            Object[] target = resultTargets.remove(controller);
            if (target != null) {
                // target holds {caller, request code}, as resultTargets stores it.
                shadowOf((Activity) target[0]).callOnActivityResult((Integer) target[1],
                        shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
            }
            // The finished activity no longer counts for current(), so this is the activity below
            // it.
            ActivityController<? extends Activity> front = current() == null ? null : controllerOf(current());
            // Only an activity stopped under the finished one is restarted; removing it here keeps
            // it from restarting twice.
            if (front != null && stopped.remove(front)) {
                front.restart().resume();
            }
            if (started) {
                controller.stop();
            }
            controller.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : controllers) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        return null;
    }

    /** Draws the front activity's window into a PNG and writes its view tree as text beside it. */
    public File[] writeScreen(File dir) throws IOException {
        dir.mkdirs();
        Activity front = current();
        View root = front.getWindow().getDecorView();
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        // A window that was never laid out has size 0, so the display size is used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : metrics.widthPixels;
        int height = root.getHeight() > 0 ? root.getHeight() : metrics.heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(dir, "screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File text = new File(dir, "views.txt");
        try (OutputStream out = new FileOutputStream(text)) {
            out.write((front.getClass().getName() + "\n" + describe(root)).getBytes(StandardCharsets.UTF_8));
        }
        return new File[]{png, text};
    }

    /** The view tree, one view a line: class, id, bounds and the text that a text view shows. */
    public static String describe(View root) {
        StringBuilder out = new StringBuilder();
        describe(root, 0, out);
        return out.toString();
    }

    private static void describe(View view, int depth, StringBuilder out) {
        // Invisible and gone views are left out together with their whole subtrees.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
        out.append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // An id with no resource entry throws, and its number is written instead.
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                out.append(" #").append(view.getId());
            }
        }
        out.append(" [").append(view.getLeft()).append(',').append(view.getTop()).append(' ')
                .append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), depth + 1, out);
            }
        }
    }

    /** Every text shown on the front activity's screen, one per line. */
    public String screenText() {
        StringBuilder out = new StringBuilder();
        collectText(current().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collectText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), out);
            }
        }
    }

    public void stop() {
        server.stop();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is kept for the caller; the settle loop goes on regardless.
            Thread.currentThread().interrupt();
        }
    }
}
