/*
 * Holds the status fields shared by response beans: error and plain codes, messages, a success
 * flag and a time value.
 */
package flipboard.model.flapresponse;

import flipboard.json.JsonBean;

public class FlipboardBaseResponse extends JsonBean {
	public int errorcode;
	public String errormessage;
	public String displaymessage;
	public int code;
	public boolean success;
	public long time;
}
