/*
 * Holds a shortened-URL response, whose optional meta object carries the long URL.
 */
package flipboard.model.flapresponse;

import flipboard.json.JsonBean;

public class ShortenURLResponse extends FlipboardBaseResponse {
	public String result;
	public Meta meta;

	/**
	 * Returns null when meta is absent.
	 */
	public String getLongUrl () {
		return meta != null ? meta.url : null;
	}

	public static class Meta extends JsonBean {
		public String url;
	}
}
