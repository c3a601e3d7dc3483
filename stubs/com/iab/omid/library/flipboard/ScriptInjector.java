// Stand-in for the IAB Open Measurement SDK: puts the measurement script into an ad's HTML,
// as the first element of <head> (or after <html>, or at the very start).
package com.iab.omid.library.flipboard;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ScriptInjector {
    private static final Pattern HEAD = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern HTML = Pattern.compile("<html(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);

    private ScriptInjector() {
    }

    public static String injectScriptContentIntoHtml(String scriptContent, String html) {
        if (scriptContent == null || scriptContent.isEmpty()) {
            throw new IllegalArgumentException("Script content is null or empty");
        }
        if (html == null || html.isEmpty()) {
            throw new IllegalArgumentException("HTML is null or empty");
        }
        String tag = String.format(Locale.US, "<script type=\"text/javascript\">%s</script>", scriptContent);
        Matcher head = HEAD.matcher(html);
        if (head.find()) {
            return html.substring(0, head.end()) + tag + html.substring(head.end());
        }
        Matcher root = HTML.matcher(html);
        if (root.find()) {
            return html.substring(0, root.end()) + tag + html.substring(root.end());
        }
        return tag + html;
    }
}
