/*
 * Takes a link handed over by the Facebook app, records the navigation source and the pending
 * target on the manager, and opens the section that resolves that URL. The activity shows nothing
 * and finishes in every case, even without an intent or URI.
 */
package flipboard.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import flipboard.gui.section.SectionLauncher;
import flipboard.toolbox.HttpUtil;

/**
 * Opens the section for a link handed over from the Facebook app
 */
public class FacebookDeepLinkHandler extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            FlipboardManager.getInstance().setNavigationSource("facebook_app");
            Uri uri = intent.getData();
            if (uri != null) {
                FlipboardManager.getInstance().setPendingNavigationTarget(uri.toString());
                String sectionId = resolveSectionId(uri.toString());
                SectionLauncher.forSectionId(sectionId).openSection(this, "facebook_app");
            }
        }
        finish();
    }

    /**
     * Encodes the URL, prefixes "url/", encodes the whole result again, and appends it to the
     * fixed resolve prefix.
     */
    private static String resolveSectionId(String url) {
        String sectionId = "resolve/flipboard/";
        sectionId += HttpUtil.urlEncode("url/" + HttpUtil.urlEncode(url));
        return sectionId;
    }
}
