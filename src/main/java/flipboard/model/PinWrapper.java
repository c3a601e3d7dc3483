/*
 * Holds a single pin string as a JSON bean.
 */
package flipboard.model;

import flipboard.json.JsonBean;

public class PinWrapper extends JsonBean {
    public String pin;
}
