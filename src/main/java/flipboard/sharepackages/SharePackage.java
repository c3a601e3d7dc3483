/*
 * Carries a shared item's short URL, source URL and id as a JSON bean, alongside transient image,
 * text and section fields.
 */
package flipboard.sharepackages;

import android.net.Uri;

import flipboard.json.JsonBean;

public final class SharePackage extends JsonBean {

    public String shortURL;

    public String sourceURL;

    public String id;

    public transient Uri imageUri;

    public transient String text;

    public transient String sectionUrl;
}
