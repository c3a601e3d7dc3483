/*
 * Holds a shortened-section response, adding a result string and an optional meta object that
 * carries the permalink.
 */
package flipboard.model.flapresponse;

import flipboard.json.JsonBean;

public class ShortenSectionResponse extends FlipboardBaseResponse {
	public String result;
	public ShortenSectionResponseMeta meta;

	/**
	 * Returns null when the response has no meta object, instead of throwing.
	 */
	public String getPermalink () {
		return meta != null ? meta.permalink : null;
	}

	public static class ShortenSectionResponseMeta extends JsonBean {
		public String permalink;
	}
}
