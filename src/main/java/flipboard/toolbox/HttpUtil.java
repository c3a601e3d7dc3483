package flipboard.toolbox;

import android.text.Html;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.zip.Deflater;

/**
 * Static helpers for URLs, URL encoding, HTML text and request bodies.
 */
public class HttpUtil {

    /** URL-encodes the string as UTF-8 form data. */
    public static String encode(String s) {
        try {
            // Form encoding turns spaces into "+", not "%20"; for example, "a b&c" gives
            // "a+b%26c".
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new RuntimeException(e);
        }
    }

    public static String urlEncode(String s) {
        return encode(s);
    }

    public static String escapeURL(String url) {
        return encode(url);
    }

    public static String decode(String s, String encoding) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, encoding);
    }

    /** Decodes UTF-8 URL encoding; text that cannot be decoded is returned as it is. */
    public static String decodeUrl(String s) {
        try {
            return decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** The host of the URL, or null when it has none or cannot be parsed. */
    public static String getHost(String url) {
        if (url == null) {
            return null;
        }
        try {
            // The trim is needed because URI rejects surrounding spaces. A relative URL has no
            // host and gives null.
            return new URI(url.trim()).getHost();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /** The host of the URL without a leading "www.". */
    public static String getDomain(String url) {
        String host = getHost(url);
        if (host != null && host.startsWith("www.")) {
            host = host.substring(4);
        }
        return host;
    }

    /**
     * Trims the URL, lowercases its scheme and host and drops the fragment; a URL that cannot be
     * parsed is only trimmed.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        try {
            URI uri = new URI(trimmed);
            String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.US) : null;
            String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.US) : null;
            if (host == null) {
                // A URL without a host, such as a mailto address, keeps its scheme-specific part
                // and loses only the fragment.
                return new URI(scheme, uri.getSchemeSpecificPart(), null).toString();
            }
            return new URI(scheme, uri.getUserInfo(), host, uri.getPort(), null, null, null).toString()
                    + (uri.getRawPath() != null ? uri.getRawPath() : "")
                    + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        } catch (URISyntaxException e) {
            return trimmed;
        }
    }

    /**
     * The path of the URL resolved against base (when base is not null), without query or
     * fragment; null when the URL cannot be parsed.
     */
    public static String buildPath(String base, String url) {
        if (url == null) {
            return null;
        }
        try {
            URI uri = new URI(url);
            if (base != null) {
                uri = new URI(base).resolve(uri);
            }
            return uri.getPath();
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }

    /** The text of an HTML fragment, with tags removed and entities decoded. */
    @SuppressWarnings("deprecation")
    public static String stripHTML(String html) {
        if (html == null) {
            return null;
        }
        // Trimmed because the converted text can keep leading or trailing whitespace from the
        // markup.
        return Html.fromHtml(html).toString().trim();
    }

    /** Compresses the bytes with zlib deflate. */
    public static byte[] deflate(byte[] input) {
        Deflater deflater = new Deflater();
        deflater.setInput(input);
        deflater.finish();
        // The size is only a first guess; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(input.length / 2 + 16);
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer);
            // Each call fills at most the buffer, so the loop runs until all compressed output is
            // written.
            out.write(buffer, 0, count);
        }
        // end frees the deflater's native memory now rather than at garbage collection.
        deflater.end();
        return out.toByteArray();
    }

    /** The MIME type of the file from its extension, or null when it is not known. */
    public static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // A name that starts with a dot, such as ".gitignore", treats the rest as the extension.
        if (dot >= 0) {
            // Lowercased because the MimeTypeMap lookup is case-sensitive; unknown extensions fall
            // back to URLConnection's guess.
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
            if (type != null) {
                return type;
            }
        }
        return URLConnection.guessContentTypeFromName(name);
    }
}
