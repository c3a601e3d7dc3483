/*
 * Holds a list of Ad objects with a response code, a success flag and a time.
 */
package flipboard.model;

import flipboard.json.JsonBean;

import java.util.List;

public class FlintObject extends JsonBean {
	public List<Ad> ads;
	
	public int code;
	public boolean success;
	public long time;
}
