/*
 * Generic response wrapper: a success flag, a result of caller-chosen type T, and message, code,
 * time and error fields.
 */
package flipboard.model;

import flipboard.json.JsonBean;

public class FlapObjectResult<T> extends JsonBean {
    public boolean success;
    public T result;
    public String message;
    public int code;
    public long time;
    public String displaymessage;
    public int errorcode;
    public String errormessage;
}
