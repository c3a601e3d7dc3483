/*
 * Records one network request: URL, method, job id, start time, duration, body and response sizes,
 * status code and the response map. isFlipboardApiRequest classifies a URL by substring checks,
 * and the instance method applies it to this entry's url. clear resets every field to its initial
 * value.
 */
package flipboard.model;

import flipboard.json.JsonBean;

import java.util.Map;

public class RequestLogEntry extends JsonBean {

    public boolean finished;

    public String url;
    public String httpMethod;
    public String flJobId;
    public long startTimeUTC;
    public long responseSizeBytes;
    public long timeTakenMillis;
    public long postBodySizeBytes;

    public int statusCode;
    public Map<String, Object> response;

    public boolean isFlipboardApiRequest() {
        return isFlipboardApiRequest(url);
    }

    public static boolean isFlipboardApiRequest(String url) {
        // A URL qualifies only if it contains the service domain and none of the excluded
        // substrings: the cdn and jira subdomains, the bugbot host over https, or the v1/static
        // path. A null URL is rejected.
        return url != null && url.contains("newsreader.example") && !url.contains("cdn.newsreader.example") &&
                !url.contains("jira.newsreader.example") && !url.contains("https://bugbot.newsreader.example") &&
                !url.contains("newsreader.example/v1/static");
    }

    public void clear() {
        startTimeUTC = 0L;
        url = null;
        timeTakenMillis = 0L;
        statusCode = 0;
        postBodySizeBytes = 0L;
        flJobId = null;
        httpMethod = null;
        finished = false;
        responseSizeBytes = 0L;
        response = null;
    }
}
