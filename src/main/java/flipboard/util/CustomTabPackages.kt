package flipboard.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.customtabs.CustomTabsIntent

/**
 * Opens URLs in a Custom Tab of a browser installed on the device that offers them.
 */
object CustomTabPackages {
    /**
     * Intent action that a browser's Custom Tabs service answers to.
     */
    private const val ACTION_CUSTOM_TABS_SERVICE = "android.support.customtabs.action.CustomTabsService"

    /** Called to open the URL another way when no browser on the device offers Custom Tabs. */
    interface Callback {
        fun onComplete(context: Context, uri: Uri)
    }

    /**
     * Opens the URL in a Custom Tab, telling the page the given referrer, or hands it to the
     * callback when no browser offers Custom Tabs.
     */
    @JvmStatic
    fun launch(context: Context, customTabsIntent: CustomTabsIntent, uri: Uri, referrer: String?, fallback: Callback) {
        // The lookup runs on every launch, so a browser installed or removed in the meantime is
        // seen.
        val packageName = findPackage(context)
        if (packageName == null) {
            fallback.onComplete(context, uri)
            return
        }
        // Pins the intent to the browser found, so the tab opens there rather than in whatever
        // would handle the link.
        customTabsIntent.intent.setPackage(packageName)
        if (referrer != null) {
            customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse(referrer))
        }
        customTabsIntent.launchUrl(context, uri)
    }

    /** The first browser that handles web links and offers the Custom Tabs service; null if none. */
    private fun findPackage(context: Context): String? {
        val pm = context.packageManager
        // The URL only finds the apps that open web links and is never loaded.
        val browsers = pm.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), 0)
        for (info in browsers) {
            val service = Intent(ACTION_CUSTOM_TABS_SERVICE).setPackage(info.activityInfo.packageName)
            // A browser counts only if it also offers the Custom Tabs service. The query's order
            // decides which browser wins.
            if (pm.resolveService(service, 0) != null) {
                return info.activityInfo.packageName
            }
        }
        return null
    }
}
