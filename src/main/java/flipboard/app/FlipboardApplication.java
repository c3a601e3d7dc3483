/*
 * Application entry point that sets up process-wide services in onCreate: the Adjust SDK, the
 * shared context holder, lifecycle callbacks, and, outside LeakCanary's analyzer process, OMID and
 * HockeyApp crash reporting. attachBaseContext applies a stored locale override before the base
 * context is attached. startActivity adds the flag a non-activity context needs, and configuration
 * changes reapply the locale and font scale.
 */
package flipboard.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

import flipboard.ads.OmidManager;
import flipboard.service.CrashReportListener;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;
import flipboard.util.AppContextHolder;
import flipboard.util.CrashReporter;
import flipboard.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import net.hockeyapp.android.CrashManager;

public class FlipboardApplication extends Application {

    @Override
    public void onCreate() {
        DisplayUtil.enabled = false;
        super.onCreate();

        installLeakCanary();

        // init adjust
        String appToken = "YOUR_ADJUST_APP_TOKEN";
        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(this, appToken, environment);
        Adjust.onCreate(config);

        AppContextHolder.context = this;

        registerActivityLifecycleCallbacks(new LifecycleCallbacks());

        // LeakCanary runs heap analysis in a separate process, and that process skips OMID and
        // crash reporting.
        if (!com.squareup.leakcanary.LeakCanary.isInAnalyzerProcess((Context) this)) {
            // OMID errors are passed on to CrashReporter with their message, and the callback
            // returns null for Unit.
            OmidManager.initialize(this, FlipboardManager.getInstance().getAppVersionName(), new Function2<Throwable, String, Unit>() {
                @Override
                public Unit invoke(Throwable throwable, String s) {
                    CrashReporter.reportException(throwable, s);
                    return null;
                }
            });

            // init HockeyApp
            String APP_ID = "YOUR_HOCKEYAPP_APP_ID";
            CrashManager.register(this, APP_ID, new CrashReportListener());
        }
    }

    protected void installLeakCanary() {
        // Same check as onCreate, so LeakCanary is not installed inside its own analyzer process.
        if (com.squareup.leakcanary.LeakCanary.isInAnalyzerProcess((Context) this)) {
            return;
        }
        com.squareup.leakcanary.LeakCanary.install(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The override is read from the settings preferences through the raw base context, because
        // the application context is not attached yet at this point.
        base = AppInfo.applyLocaleOverride(base, base.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE));
        super.attachBaseContext(base);

        // MultiDex must be installed after super.attachBaseContext, since it needs the attached
        // context.
        MultiDex.install(this);
    }

    @Override
    public void startActivity(Intent intent) {
        // Logs a stack trace so that callers which launch activities from this context can be
        // found.
        Log.MAIN.warnThrowable(new RuntimeException("Activity started from application context"));
        Log.MAIN.warn("Starting Activity from Application context, we probably don't want this. Adding FLAG_ACTIVITY_NEW_TASK so we don't crash");
        // if someone makes a call from the application there is no activity context
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The system may reset the locale on a configuration change, so the stored override is
        // applied again before the font scale refresh.
        AppInfo.applyLocaleOverride(this, FlipboardManager.getInstance().getPreferences());
        FlipboardManager.getInstance().refreshFontScale();
    }
}
