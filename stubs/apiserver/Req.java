// Part of the in-memory stand-in for the app's API server (see ApiServer): one parsed request,
// with its query and form fields (a deflated body is inflated first) and the calling user's id.
package apiserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.InflaterInputStream;

final class Req {
    final HttpExchange exchange;
    final String method;
    /** Path segments, decoded, without empty ones: "/v1/social/like/7" gives [v1, social, like, 7]. */
    final List<String> segments = new ArrayList<>();
    final Map<String, List<String>> query = new LinkedHashMap<>();
    final Map<String, List<String>> form = new LinkedHashMap<>();
    /** The body as received after undoing Content-Encoding: deflate. */
    final byte[] body;

    Req(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        String rawPath = exchange.getRequestURI().getRawPath();
        for (String s : rawPath.split("/")) {
            if (!s.isEmpty()) {
                segments.add(decode(s));
            }
        }
        parse(exchange.getRequestURI().getRawQuery(), query);
        byte[] raw = readAll(exchange.getRequestBody());
        String encoding = header("Content-Encoding");
        if (raw.length > 0 && encoding != null && encoding.toLowerCase().contains("deflate")) {
            raw = readAll(new InflaterInputStream(new java.io.ByteArrayInputStream(raw)));
        }
        body = raw;
        String type = header("Content-Type");
        if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded") && body.length > 0) {
            parse(new String(body, StandardCharsets.UTF_8), form);
        }
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** A query value, else a form value; null when neither is there. */
    String get(String key) {
        List<String> v = query.get(key);
        if (v == null || v.isEmpty()) {
            v = form.get(key);
        }
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    String get(String key, String fallback) {
        String v = get(key);
        return v == null ? fallback : v;
    }

    /** Every value of a repeated key, query values first, then form values. */
    List<String> all(String key) {
        List<String> out = new ArrayList<>();
        out.addAll(query.getOrDefault(key, Collections.emptyList()));
        out.addAll(form.getOrDefault(key, Collections.emptyList()));
        return out;
    }

    int getInt(String key, int fallback) {
        try {
            String v = get(key);
            return v == null ? fallback : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    boolean getBool(String key) {
        return "true".equalsIgnoreCase(get(key));
    }

    /** The second-to-last path segment of "/v1/group/method/uid", the API method name. */
    String apiMethod() {
        return segments.size() >= 2 ? segments.get(segments.size() - 2) : "";
    }

    /** The uid of the caller: the last path segment, else the userid parameter; 0 when neither is a number. */
    long uid() {
        if (segments.size() >= 4) {
            long fromPath = parseLong(segments.get(segments.size() - 1));
            if (fromPath > 0) {
                return fromPath;
            }
        }
        return parseLong(get("userid"));
    }

    static long parseLong(String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static void parse(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
