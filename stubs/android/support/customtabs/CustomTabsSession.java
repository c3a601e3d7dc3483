// Stands in for the customtabs library's CustomTabsSession: a browser session that a custom tab may
// join; no browser service is bound here, so an intent carries none.
package android.support.customtabs;

public final class CustomTabsSession {
    private CustomTabsSession() {
    }
}
