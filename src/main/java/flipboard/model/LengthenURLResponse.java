/*
 * Carries a URL-lengthening reply: status code, success flag, time, and a nested result holding
 * link, type and url.
 */
package flipboard.model;

import flipboard.json.JsonBean;

public class LengthenURLResponse extends JsonBean {

    public int code;
    public Result result;
    public boolean success;
    public int time;

    public static class Result extends JsonBean {
        public String link;
        public String type;
        public String url;
    }
}
