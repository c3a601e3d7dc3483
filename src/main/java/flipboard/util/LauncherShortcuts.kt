/*
 * Gives users a route to the Flipboard launch screen when FlipboardManager reports inBriefing and
 * the Flipboard app itself is absent. It offers two routes: a home-screen shortcut, sent once
 * through the launcher's install broadcast, and an app-drawer alias component that is switched on
 * or set back to its manifest default. updateLauncherAlias is the entry point and does nothing
 * unless the user's icon preference is on. On first launch it sends no shortcut and leaves the
 * alias at its default. A stored flag keeps the shortcut from being sent twice.
 */
package flipboard.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import flipboard.activities.LaunchActivity
import flipboard.resources.Resources2
import flipboard.service.ConfigStore
import flipboard.service.FlipboardManager
import flipboard.service.Preferences
import flipboard.toolbox.booleanPref

object LauncherShortcuts {
    /**
     * Both flags are kept in the global shared preferences. The shortcut flag starts false and the
     * icon wish starts true, so a fresh install wants the icon but has none yet.
     */
    private val hasInstalledShortcutPref = booleanPref(Preferences.globalSharedPrefs, null, false)
    private val userWantsIconPref = booleanPref(Preferences.globalSharedPrefs, null, true)
    private var hasInstalledShortcut: Boolean  by hasInstalledShortcutPref
    private var userWantsFlipboardIcon: Boolean by userWantsIconPref
    private fun createShortcut(context: Context) {
        // All three conditions must hold: no enabled flipboard.app package, no earlier install,
        // and the config switch on.
        if (!isFlipboardInstalled(context) && !hasInstalledShortcut && ConfigStore.getConfig().installFlipboardShortcutFromBriefing) {

            val shortcutIntent = Intent(context, LaunchActivity::class.java)
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            shortcutIntent.putExtra("from_custom_shortcut", true)

            // This is the launcher's install-shortcut broadcast; its extras carry the launch
            // intent, the app title and the app icon resource.
            val intent = Intent("com.android.launcher.action.INSTALL_SHORTCUT")
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                    context.resources.getString(Resources2.StringRes.flipboard_app_title))
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource
                            .fromContext(context, Resources2.DrawableRes.fl_app_icon))
            context.sendBroadcast(intent)

            // The flag is set only after the broadcast is sent, so an exception before this point
            // leaves it false and a later call tries again.
            hasInstalledShortcut = true
        }
    }

    /**
     * Any exception from the package manager, the config or the shortcut is reported to
     * CrashReporter instead of reaching the caller.
     */
    @JvmStatic
    fun updateLauncherAlias() {
        try {
            if (FlipboardManager.instance.inBriefing && userWantsFlipboardIcon) {
                val context = FlipboardManager.instance.appContext
                // No shortcut is made on first launch; a later call, once isFirstLaunch is false,
                // creates it.
                if (!FlipboardManager.instance.isFirstLaunch) {
                    createShortcut(context)
                }

                // If any of the three conditions fails, the alias goes back to its manifest
                // default rather than being forced off.
                val enableComponent = (!isFlipboardInstalled(context) && !FlipboardManager.instance.isFirstLaunch
                        && ConfigStore.getConfig().enableFlipboardIconInAppDrawerFromBriefing)
                val component = ComponentName(context.packageName,
                        "flipboard.activities.LaunchActivityAliasForBriefing")
                // DONT_KILL_APP keeps the running process alive while the component state changes.
                context.packageManager.setComponentEnabledSetting(
                        component,
                        if (enableComponent)
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        else
                            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                        PackageManager.DONT_KILL_APP)
            }
        } catch (ex: Exception) {
            CrashReporter.reportException(ex)
        }

    }

    /**
     * Scans every installed application for an enabled package named flipboard.app; a disabled
     * copy counts as absent.
     */
    fun isFlipboardInstalled(context: Context): Boolean {
        try {
            for (info in context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
                if (info.enabled && info.packageName == "flipboard.app") {
                    return true
                }
            }
        } catch (e: Exception) {
            // Returning true here keeps both the shortcut and the alias off whenever the package
            // list can't be read.
            e.printStackTrace()
            // A failed lookup counts as installed
            return true
        }

        return false
    }
}
